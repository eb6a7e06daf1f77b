package oracle.dbtools.common.util;

/**
 * Loads classes and makes instances, failing with unchecked exceptions.
 */
public final class Reflections {
    private Reflections() {
    }

    /**
     * @throws IllegalArgumentException when no such class can be loaded
     */
    public static Class<?> clazz(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * An instance made by the type's no-argument constructor.
     *
     * @throws IllegalArgumentException when none can be made
     */
    public static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
