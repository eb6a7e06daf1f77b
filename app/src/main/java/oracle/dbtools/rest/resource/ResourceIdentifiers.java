package oracle.dbtools.rest.resource;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The path segment that identifies an item by its key values: each value percent-encoded, joined by
 * commas.
 */
@Provides
public class ResourceIdentifiers {
    public String encode(Iterable<?> keyValues) {
        StringBuilder b = new StringBuilder();
        for (Object value : keyValues) {
            String text = PrimitiveTypes.string(value);
            b.append(b.length() == 0 ? "" : ",").append(URLEncoding.encode(text == null ? "" : text));
        }
        return b.toString();
    }

    /**
     * The key values of an encoded path segment.
     */
    public List<String> decode(String segment) {
        List<String> values = new ArrayList<>();
        for (String value : segment.split(",", -1)) {
            // a + in a path is itself
            values.add(URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return values;
    }
}
