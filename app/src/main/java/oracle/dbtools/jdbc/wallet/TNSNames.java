/*
 * Holds an immutable, alias-keyed set of TNS entries, built through a mutable Builder either by
 * hand or from content parsed with NLParamParser. Builder.set stores each alias upper-cased in
 * insertion order. build freezes a sorted copy into a TNSNames, and modify hands that copy back to
 * a new Builder for further edits. Lookups upper-case their argument too, so aliases match
 * regardless of case.
 */
package oracle.dbtools.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.util.InputOutputStreams;
import oracle.net.jdbc.nl.NLException;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

public final class TNSNames {

    public static final class Builder {

        /**
         * Keys are always upper-case aliases, so a second set for the same alias in any case
         * replaces the first.
         */
        private final Map<String, TNSEntry> tnsEntries = new LinkedHashMap<>();

        private Builder() {
            this(null);
        }

        private Builder(final Map<String, TNSEntry> tnsEntries) {
            if (tnsEntries != null) {
                for (final Map.Entry<String, TNSEntry> entry : tnsEntries.entrySet()) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * A null entry removes the alias instead of storing it, so modify().set(alias,
         * null).build() drops that entry. A null alias throws NullPointerException from
         * toUpperCase.
         */
        public Builder set(final String serviceAlias, final TNSEntry tnsEntry) {
            if (tnsEntry == null) {
                tnsEntries.remove(serviceAlias.toUpperCase());
            } else {
                tnsEntries.put(serviceAlias.toUpperCase(), tnsEntry);
            }
            return this;
        }

        public TNSNames build() {
            // With no entries this returns the shared EMPTY instance rather than a new object.
            return tnsEntries.isEmpty() ? EMPTY : new TNSNames(tnsEntries);
        }
    }

    private static final TNSNames EMPTY = new TNSNames(Collections.emptyMap());

    private static final InputOutputStreams STREAMS = InputOutputStreams.instance();

    static final TNSNames empty() {
        return EMPTY;
    }

    static final Builder builder() {
        return new Builder();
    }

    static final Builder builder(final InputStream content) throws IOException {
        final Builder result = builder();
        try (final Reader reader = STREAMS.reader(content)) {
            final NLParamParser parser = new NLParamParser(reader);
            // Each top-level parameter name becomes an alias, and its descriptor is the whole
            // value rendered back to text. Parser errors surface as IOException.
            for (final String serviceAlias : parser.getNLPAllNames()) {
                final NVPair value = parser.getNLPListElement(serviceAlias);
                final String connectionDescriptor = value.valueToString();
                final TNSEntry tnsEntry = new TNSEntry(connectionDescriptor, null);
                result.set(serviceAlias, tnsEntry);
            }
            return result;
        } catch (final NLException ex) {
            throw new IOException(ex);
        }

    }

    static final TNSNames read(final InputStream content) throws IOException {
        return builder(content).build();
    }

    private final Map<String, TNSEntry> tnsEntries;

    private TNSNames(final Map<String, TNSEntry> tnsEntries) {
        // The TreeMap copy sorts entries by alias and detaches this instance from the builder's
        // map, so later builder edits do not reach it.
        this.tnsEntries = Collections.unmodifiableMap(tnsEntries != null ? new TreeMap<>(tnsEntries) : new TreeMap<>());
    }

    public boolean isEmpty() {
        return tnsEntries.isEmpty();
    }

    public Collection<TNSEntry> tnsEntries() {
        return Collections.unmodifiableCollection(tnsEntries.values());
    }

    public TNSEntry getTNSEntry(final String serviceAlias) {
        return tnsEntries.get(serviceAlias.toUpperCase());
    }

    public Builder modify() {
        return new Builder(tnsEntries);
    }

}
