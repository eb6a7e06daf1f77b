package oracle.dbtools.http.entities;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.HasSize;

public interface EntityHeaders extends HasSize {
  public interface Builder {
    /**
     * Appends one or more values to the request header with the given name; null values are skipped.
     */
    public Builder add(CharSequence name, CharSequence... values);
    
    /** @see #add(CharSequence, String) */
    public Builder add(CharSequence name, String value);
    
    /** @see #add(CharSequence, String) */
    public Builder add(EntityHeaders eh);
    
    /**
     * Creates a list of headers from the given list of headers and values. Specifically, the parameter should be passed as
     * an array of alternating Strings representing header names and values; pairs with a null value are skipped.
     */
    public Builder addHeaders(CharSequence... headerPairs);
    
    /**
     * Creates a headers object from the given headers
     */
    public EntityHeaders build();
    
    /**
     * Replace headers with the given ones, the given values will take precedence
     */
    public Builder merge(EntityHeaders existing);
    
    /**
     * Unset the given header and all values.
     * 
     * @throws NullPointerException if any of the arguments are null.
     */
    public Builder remove(CharSequence cs);
    
    /**
     * Removes name and each of additionalHeaders; a null argument throws NullPointerException.
     */
    public Builder remove(CharSequence cs, CharSequence... additionalHeaders);
    
    /**
     * Sets the request header with the given name to the value. This overrides any previously set values for this name
     */
    public Builder set(CharSequence name, String value);
    
  }
  
  /**
   * One entry per name/value pair, so a header with several values shows up several times.
   */
  public abstract ImmutableCollection<Map.Entry<HeaderName, String>> entries();
  
  @Override
  public abstract boolean equals(Object obj);
  
  /**
   * Get the specified header entry via the fluid method {@link #header(CharSequence)} and return it's value.
   * <p>
   * Note that the headers entity includes a norminal name wrapped by HeaderName so non-relevant name casing is ignored.
   * For instance Accept and accept return the same.
   */
  public default String get(Object name) {
    // A null name throws NullPointerException here, and an absent header yields null rather than
    // an empty value.
    EntityHeader header = header(name.toString());
    return header == null ? null : header.value();
  }
  
  @Override
  public int hashCode();
  
  /**
   * Lookup goes through HeaderName, so case differences in name do not matter.
   */
  public EntityHeader header(CharSequence name);
  
  /**
   * Holds one spelling per name that differs only in case.
   */
  public Set<String> headerNames();
  
  /**
   * Returns a builder over these headers; the headers themselves are never changed.
   */
  public Builder modify();
  
  /** @return a human-readable representation of the headers. */
  @Override
  public String toString();
}
