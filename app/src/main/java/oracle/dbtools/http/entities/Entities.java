package oracle.dbtools.http.entities;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.MaskedRenderer;

/**
 * Static helpers for building, merging, comparing and rendering entity headers; it has no
 * instances.
 */
public final class Entities {
  private Entities() {
  }
  
  
  public static int compareTo(EntityHeader eh1, EntityHeader eh2) {
    // names compare case-insensitively; values only break ties
    String name1 = eh1.name().toLowerCase();
    String name2 = eh2.name().toLowerCase();
    // Names that differ only in case compare as equal here, so ordering then falls to the value
    // lists.
    int c = name1.compareTo(name2);
    if (c == 0) {
      c = Iterables.compare(eh1.values(), eh2.values());
    }
    return c;
  }
  
  public static boolean equals(EntityHeaders h1, EntityHeaders h2) {
    return h1.equals(h2);
  }
  
  public static EntityHeader header(CharSequence name, CharSequence... values) {
    return new EntityHeaderImpl(name, values);
  }
  
  public static EntityHeaders.Builder headers() {
    // The builder starts from no existing headers, so build() always creates a new instance.
    return new EntityHeadersBuilder(null);
  }
  
  /**
   * Creates a list of headers from the given list of headers and values. Specifically, the parameter should be passed as
   * an array of alternating Strings representing header names and values; pairs with a null value are skipped.
   */
  public static EntityHeaders headers(CharSequence... headerPairs) {
    // headerPairs must have even length: name, value, name, value.
    return headers().addHeaders(headerPairs).build();
  }
  
  /**
   * Copies every header of the request; a repeated header adds one entry per value, in the order
   * the container lists them.
   */
  public static EntityHeaders headers(final HttpServletRequest request) {
    EntityHeaders.Builder headers = headers();
    Enumeration<String> names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      final String name = names.nextElement();
      Enumeration<String> values = request.getHeaders(name);
      while (values.hasMoreElements()) {
        final String value = values.nextElement();
        headers.add(name, value);
      }
    }
    return headers.build();
  }
  
  public static EntityHeaders merge(final EntityHeaders existing, final EntityHeaders newValues) {
    // Values in newValues take precedence over those in existing, as the merge goes through the
    // builder's replacement set.
    return existing.modify().merge(newValues).build();
  }
  
  public static String string(EntityHeader h) {
    // Renders as "Name: v1, v2", joining all values of the header.
    return h.name() + ": " + Iterables.join(h, ", ");    
  }
  
  public static String toString(EntityHeaders headers) {
    // Renders entries() through MaskedRenderer rather than joining them with string(EntityHeader).
    return MaskedRenderer.getInstance().render(headers.entries());
  }
}
