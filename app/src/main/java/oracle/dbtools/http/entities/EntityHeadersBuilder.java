package oracle.dbtools.http.entities;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Collects changes against an optional existing set. Appended values go to extraHeaders, while
 * set, merge and remove (and values appended after them) go to replacementHeaders, which build()
 * applies last so they win.
 */
class EntityHeadersBuilder implements EntityHeaders.Builder {
  private final EntityHeaders existing;
  private final ImmutableMultiMap.Builder<HeaderName, String> extraHeaders;
  private final ImmutableMultiMap.Builder<HeaderName, String> replacementHeaders;
  /**
   * Marks a removal in replacementHeaders, and build() tells it apart from a real value by
   * reference identity.
   */
  private static final Object REMOVE_MARKER = "!";
  
  EntityHeadersBuilder(final EntityHeaders existing) {
    this.existing = existing;
    this.extraHeaders = Immutables.multiMaps().builder();
    this.replacementHeaders = Immutables.multiMaps().builder();
  }
  
  @Override
  public EntityHeadersBuilder add(final CharSequence name, final CharSequence... values) {
    HeaderName normalized = HeaderName.from(name);
    for (CharSequence value : values) {
      if (value != null) {
        String text = value.toString();
        add(normalized, text);
      }
    }
    return this;
  }
  
  @Override
  public EntityHeaders.Builder add(CharSequence name, String value) {
    if (value != null) {
      final HeaderName normalized = HeaderName.from(name);
      // A name pending from set(), merge() or remove() takes this value beside its replacement
      // values (in place of the removal), so build() still drops the name's existing values.
      final String existing = replacementHeaders.get(normalized);
      if (REMOVE_MARKER == existing) {
        replacementHeaders.set(normalized, value);
      } else if (existing != null) {
        replacementHeaders.add(normalized, value);
      } else {
        extraHeaders.add(normalized, value);
      }
    }
    return this;
  }
  
  @Override
  public EntityHeaders.Builder add(final EntityHeaders eh) {
    for (Map.Entry<? extends CharSequence, ? extends String> header : eh.entries()) {
      add(header.getKey(), header.getValue());
    }
    return this;
  }
  
  @Override
  public EntityHeadersBuilder addHeaders(final CharSequence... headerPairs) {
    for (int i = 0; i < headerPairs.length; i++) {
      final CharSequence name = headerPairs[i];
      // Reads the value by advancing i, so each pass consumes a name and its value. A null value
      // skips the pair without shifting later pairs.
      final CharSequence value = headerPairs[++i];
      if (value != null) {
        add(name, value);
      }
    }
    return this;
  }
  
  @Override
  public EntityHeaders build() {
    // With nothing changed, the existing instance itself is returned, keeping identity and its
    // cached hash.
    if (existing != null && extraHeaders.isEmpty() && replacementHeaders.isEmpty()) {
      return existing;
    }
    ImmutableMultiMap.Builder<HeaderName, String> modified = Immutables.multiMaps().builder();
    if (existing != null) {
      for (final Map.Entry<HeaderName, String> entry : existing.entries()) {
        modified.add(entry.getKey(), entry.getValue());
      }
    }
    for (final Map.Entry<HeaderName, String> entry : extraHeaders.build().entries()) {
      final HeaderName name = entry.getKey();
      final String value = entry.getValue();
      modified.add(name, value);
    }
    // Replacements run after all appends: every existing and appended value of a replaced name
    // goes, then its set values (none for the marker, which so drops the name entirely) are added.
    final ImmutableMultiMap<HeaderName, String> replacements = replacementHeaders.build();
    for (final HeaderName name : replacements.keySet()) {
      modified.remove(name);
    }
    for (final Map.Entry<HeaderName, String> entry : replacements.entries()) {
      final HeaderName name = entry.getKey();
      final String value = entry.getValue();
      if (REMOVE_MARKER != value) {
        modified.add(name, value);
      }
    }
    return new EntityHeadersImpl(modified.build());
  }
  
  @Override
  public EntityHeadersBuilder merge(EntityHeaders replacements) {
    // Each merged name replaces what is pending for it, then keeps every one of its values.
    for (final String name : replacements.headerNames()) {
      replacementHeaders.remove(HeaderName.from(name));
    }
    for (final Map.Entry<HeaderName, String> entry : replacements.entries()) {
      final HeaderName name = entry.getKey();
      final String value = entry.getValue();
      replacementHeaders.add(name, value);
    }
    return this;
  }
  
  @Override
  public EntityHeadersBuilder remove(final CharSequence name) {
    final HeaderName normalized = HeaderName.from(name.toString());
    // Only records the removal; the name is dropped when build() runs.
    replacementHeaders.set(normalized, (String)REMOVE_MARKER);
    return this;
  }
  
  @Override
  public EntityHeadersBuilder remove(CharSequence name, CharSequence... additionalHeaders) {
    remove(name);
    for (CharSequence also : additionalHeaders) {
      remove(also);
    }
    return this;
  }
  
  @Override
  public EntityHeaders.Builder set(final CharSequence name, String value) {
    final HeaderName normalized = HeaderName.from(name);
    replacementHeaders.set(normalized, value);
    // Any values appended earlier under this name are discarded, so the set value stands alone.
    extraHeaders.remove(normalized);
    return this;
  }
  
  public int size() {
    return build().size();
  }
  
  @Override
  public String toString() {
    return build().toString();
  }
  
}
