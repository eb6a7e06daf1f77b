package oracle.dbtools.common.util;

import java.lang.reflect.InvocationTargetException;

public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * The text converted by the type's static valueOf(String), e.g. "12" to Integer 12.
     *
     * @throws IllegalArgumentException when the text does not convert
     */
    public static Object valueOf(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        try {
            return type.getMethod("valueOf", String.class).invoke(null, text.trim());
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(text, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
