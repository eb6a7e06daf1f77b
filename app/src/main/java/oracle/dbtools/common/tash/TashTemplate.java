package oracle.dbtools.common.tash;

import java.util.Map;
import java.util.function.Function;

/**
 * A text with {{name}} tokens, replaced by their values (nothing for null), and sections
 * {{#name}}...{{/name}}, kept only when name's value is set: not null, false or empty.
 */
public final class TashTemplate {
    /**
     * The name shows in the errors of a malformed template; it may be null.
     */
    public TashTemplate(String text, String name) {
        this.text = text;
        this.name = name;
    }

    public String render(Map<String, ?> tokens) {
        return render(tokens::get);
    }

    public String render(Function<String, ?> tokens) {
        final StringBuilder b = new StringBuilder();
        render(0, text.length(), tokens, b);
        return b.toString();
    }

    private void render(int from, int to, Function<String, ?> tokens, StringBuilder b) {
        int at = from;
        for (int start = text.indexOf("{{", at); start >= 0 && start < to; start = text.indexOf("{{", at)) {
            final int end = text.indexOf("}}", start);
            if (end < 0 || end >= to) {
                throw new IllegalArgumentException("Unclosed {{ at " + start + " of template " + name);
            }
            b.append(text, at, start);
            final String key = text.substring(start + 2, end).trim();
            at = end + 2;
            if (key.startsWith("#")) {
                final String close = "{{/" + key.substring(1) + "}}";
                final int closing = text.indexOf(close, at);
                if (closing < 0 || closing >= to) {
                    throw new IllegalArgumentException("No " + close + " in template " + name);
                }
                final Object value = tokens.apply(key.substring(1));
                if (value != null && !Boolean.FALSE.equals(value) && !value.toString().isEmpty()) {
                    render(at, closing, tokens, b);
                }
                at = closing + close.length();
            } else {
                final Object value = tokens.apply(key);
                b.append(value == null ? "" : value);
            }
        }
        b.append(text, at, to);
    }

    private final String text;
    private final String name;
}
