package oracle.dbtools.common.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;

public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * The value as text: a BigDecimal without an exponent, null as null.
     */
    public static String string(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
    }

    /**
     * The text converted by the static valueOf(String) of the type, or of its box for a primitive
     * type, e.g. "12" to Integer 12.
     *
     * @throws IllegalArgumentException when the text does not convert
     */
    @SuppressWarnings("unchecked")
    public static <T> T valueOf(String text, Class<T> type) {
        if (type == String.class) {
            return (T) text;
        }
        try {
            return (T) MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, text.trim());
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(text, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
