package oracle.dbtools.http.entities;

import java.util.Collection;

/**
 * One header: its name and its values, in the order they were given.
 */
public interface EntityHeader extends Iterable<String> {
  String name();
  
  /** The first value. */
  String value();
  
  Collection<String> values();
  
  /** The first value read as an HTTP date, in milliseconds since the epoch. */
  long dateValue();
  
  int intValue();
}
