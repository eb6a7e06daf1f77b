/*
 * Holds a finished, unchangeable set of headers as a multimap keyed by HeaderName, and works out
 * its distinct name list and its hash code once, at construction, so lookups and comparisons need
 * no further work. Changes go through modify(), which starts a new builder seeded with this
 * instance, and header() looks a name up through HeaderName.from, the same conversion the builder
 * applies to its keys.
 */
package oracle.dbtools.http.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;

class EntityHeadersImpl implements EntityHeaders {
  private final transient int hashCode;
  private final transient Set<String> headerNames;
  private final ImmutableMultiMap<HeaderName, String> headers;
  
  EntityHeadersImpl(final ImmutableMultiMap<HeaderName, String> headers) {
    this.headers = headers;
    final ImmutableSet.Builder<String> names = Immutables.sets().builder();
    // Names are de-duplicated by their normalized() form, and the spelling of the first key seen
    // is kept, so keys with the same normalized form appear only once in headerNames().
    final Set<String> existing = new HashSet<>();
    for (final HeaderName name : headers.keySet()) {
      final String normalized = name.normalized();
      if (!existing.contains(normalized)) {
        existing.add(normalized);
        names.add(name.toString());
      }
    }
    this.headerNames = names.build();
    // The map never changes, so the hash is cached here; Objects.hash over a single argument gives
    // 31 plus the map's own hash.
    hashCode = Objects.hash(headers);
  }
  
  @Override
  public ImmutableCollection<Map.Entry<HeaderName, String>> entries() {
    return headers.entries();
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof EntityHeadersImpl))
      return false;
    final EntityHeadersImpl other = (EntityHeadersImpl)obj;
    // Equal instances must have equal hashes, so the cached ints are compared first and most
    // unequal pairs are rejected before the full map comparison; only another EntityHeadersImpl
    // can be equal.
    return this.hashCode == other.hashCode && Objects.equals(headers, other.headers);
  }
  
  @Override
  public int hashCode() {
    return hashCode;
  }
  
  @Override
  public EntityHeader header(final CharSequence name) {
    final HeaderName normalized = HeaderName.from(name);
    // An absent name yields null rather than an empty header, and the interface's get() relies on
    // that null to return null itself.
    if (headers.containsKey(normalized)) {
      final Collection<String> matches = headers.values(normalized);
      return header(normalized, matches);
    }
    return null;
  }
  
  @Override
  public Set<String> headerNames() {
    return headerNames;
  }
  
  @Override
  public boolean isEmpty() {
    return headers.isEmpty();
  }
  
  @Override
  public Builder modify() {
    return new EntityHeadersBuilder(this);
  }
  
  public int size() {
    return headers.size();
  }
  
  @Override
  public String toString() {
    return Entities.toString(this);
  }
  
  private EntityHeader header(CharSequence name, final Collection<String> values) {
    return new EntityHeaderImpl(name, values);
  }
  
}
