/*
 * Hands out builders through two stateless singletons. Each builder() call returns a fresh builder
 * whose type parameters are inferred at the call, so builders are never shared between callers.
 */
package oracle.dbtools.common.immutables;

/**
 * Entry point to the builders of the immutable types.
 */
public final class Immutables {
    private Immutables() {
    }

    public static MultiMaps multiMaps() {
        return MultiMaps.INSTANCE;
    }

    public static Sets sets() {
        return Sets.INSTANCE;
    }

    public static final class MultiMaps {
        public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
            return new ImmutableMultiMap.Builder<>();
        }

        private static final MultiMaps INSTANCE = new MultiMaps();
    }

    public static final class Sets {
        public <E> ImmutableSet.Builder<E> builder() {
            return new ImmutableSet.Builder<>();
        }

        private static final Sets INSTANCE = new Sets();
    }
}
