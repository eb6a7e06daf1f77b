/*
 * Writes an object graph to a Jackson JsonGenerator, with writeValue dispatching on type and
 * recursing. Any other object goes to writeBean, which reflects over its public getters. Bean
 * fields are written in alphabetical order of property name, so the output does not depend on the
 * order that getMethods returns.
 */
package oracle.dbtools.common.json;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Writes objects as JSON: null, text, numbers and booleans as themselves, maps as objects,
 * arrays and iterables as arrays, and any other object as an object of its bean properties (its
 * public getX() and isX() methods, by name).
 */
@Provides
@ApplicationScoped
public class ObjectMapper {
    public void writeValue(JsonGenerator json, Object value) throws IOException {
        if (value == null) {
            json.writeNull();
        } else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
            // Enums are written through toString, which gives the constant's name unless the enum
            // overrides it.
            json.writeString(value.toString());
        } else if (value instanceof Number) {
            // Writing the text form keeps a number as its class prints it; for example, a
            // BigDecimal of 1.50 stays 1.50.
            json.writeNumber(value.toString());
        } else if (value instanceof Boolean) {
            json.writeBoolean((Boolean) value);
        } else if (value instanceof Map) {
            json.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // String.valueOf turns each key into text, so a null key becomes the field name
                // null.
                json.writeFieldName(String.valueOf(e.getKey()));
                writeValue(json, e.getValue());
            }
            json.writeEndObject();
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            json.writeStartArray();
            // Arrays, primitive ones included, are first copied into boxed objects, so int[] {1,
            // 2} is written as [1,2].
            for (Object o : value instanceof Iterable ? (Iterable<?>) value : Arrays.asList(array(value))) {
                writeValue(json, o);
            }
            json.writeEndArray();
        } else {
            writeBean(json, value);
        }
    }

    private void writeBean(JsonGenerator json, Object bean) throws IOException {
        json.writeStartObject();
        Method[] methods = bean.getClass().getMethods();
        // Methods that are not getters map to the empty name, which sorts first; the check below
        // skips them.
        Arrays.sort(methods, Comparator.comparing(ObjectMapper::property));
        for (Method m : methods) {
            String name = property(m);
            if (!name.isEmpty() && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && m.getDeclaringClass() != Object.class) {
                json.writeFieldName(name);
                try {
                    // Lets public getters declared on non-public classes be invoked, which
                    // reflection would otherwise refuse.
                    m.setAccessible(true);
                    writeValue(json, m.invoke(bean));
                } catch (ReflectiveOperationException e) {
                    throw new IOException("Cannot read " + name + " of " + bean.getClass().getName(), e);
                }
            }
        }
        json.writeEndObject();
    }

    /**
     * The property a getter reads, empty for other methods.
     */
    private static String property(Method m) {
        String n = m.getName();
        int prefix = n.startsWith("get") && m.getReturnType() != void.class ? 3
                : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
        return prefix == 0 || n.length() == prefix ? "" : Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
    }

    private static Object[] array(Object array) {
        Object[] items = new Object[java.lang.reflect.Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = java.lang.reflect.Array.get(array, i);
        }
        return items;
    }
}
