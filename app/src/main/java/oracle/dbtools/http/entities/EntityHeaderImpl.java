/*
 * Holds one header's name and an unmodifiable list of its values, each turned into a String when
 * the header is built. value, dateValue and intValue all read only the first value.
 */
package oracle.dbtools.http.entities;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class EntityHeaderImpl implements EntityHeader {
  private final String name;
  private final List<String> values;
  
  EntityHeaderImpl(CharSequence name, CharSequence... values) {
    this.name = name.toString();
    List<String> list = new ArrayList<>();
    for (CharSequence value : values) {
      list.add(value.toString());
    }
    // Wrapping the copied list means callers of values() cannot change it.
    this.values = Collections.unmodifiableList(list);
  }
  
  EntityHeaderImpl(CharSequence name, Collection<String> values) {
    this.name = name.toString();
    // List.copyOf makes an unmodifiable copy and throws on any null value.
    this.values = List.copyOf(values);
  }
  
  @Override
  public String name() {
    return name;
  }
  
  @Override
  public String value() {
    // With no values this gives null, so dateValue and intValue then throw NullPointerException.
    return values.isEmpty() ? null : values.get(0);
  }
  
  @Override
  public Collection<String> values() {
    return values;
  }
  
  @Override
  public long dateValue() {
    // Only the RFC 1123 form is accepted, and any other form throws DateTimeParseException.
    return ZonedDateTime.parse(value(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
  }
  
  @Override
  public int intValue() {
    // Surrounding whitespace is trimmed first, so " 42 " gives 42, while text that is not a number
    // throws NumberFormatException.
    return Integer.parseInt(value().trim());
  }
  
  @Override
  public Iterator<String> iterator() {
    return values.iterator();
  }
  
  @Override
  public String toString() {
    return Entities.string(this);
  }
}
