/*
 * Wraps a header name together with a copy lower-cased in the root locale. equals and hashCode use
 * only that copy, so names that differ only in case are the same map key. length, charAt and
 * subSequence read the original spelling.
 */
package oracle.dbtools.http.entities;

import java.util.Locale;

/**
 * A header name that equals any other spelling of the same name; toString gives the spelling it
 * was made with.
 */
public final class HeaderName implements CharSequence {
  private final String name;
  private final String normalized;
  
  private HeaderName(String name) {
    this.name = name;
    // Locale.ROOT makes the lower-casing the same whatever the default locale is.
    this.normalized = name.toLowerCase(Locale.ROOT);
  }
  
  public static HeaderName from(CharSequence name) {
    // A HeaderName is returned as it is, not wrapped again.
    return name instanceof HeaderName ? (HeaderName)name : new HeaderName(name.toString());
  }
  
  public String normalized() {
    return normalized;
  }
  
  @Override
  public boolean equals(Object obj) {
    return obj instanceof HeaderName && ((HeaderName)obj).normalized.equals(normalized);
  }
  
  @Override
  public int hashCode() {
    return normalized.hashCode();
  }
  
  @Override
  public int length() {
    return name.length();
  }
  
  @Override
  public char charAt(int index) {
    return name.charAt(index);
  }
  
  @Override
  public CharSequence subSequence(int start, int end) {
    return name.subSequence(start, end);
  }
  
  @Override
  public String toString() {
    return name;
  }
}
