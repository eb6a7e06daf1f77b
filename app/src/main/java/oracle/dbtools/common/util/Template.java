/*
 * Fills {{name}} placeholders from name/value arguments, scanning left to right and copying the
 * text between placeholders unchanged.
 */
package oracle.dbtools.common.util;

/**
 * A text with {{name}} placeholders; placeholders that no pair names are left empty.
 */
public class Template {
    public Template(String text) {
        this.text = text;
    }

    public String encode(String... keyValuePairs) {
        StringBuilder b = new StringBuilder();
        int at = 0;
        for (int start = text.indexOf("{{"); start >= 0; start = text.indexOf("{{", at)) {
            int end = text.indexOf("}}", start);
            // An unclosed {{ stops the scan, so it and everything after it are copied as is.
            if (end < 0) {
                break;
            }
            b.append(text, at, start);
            String key = text.substring(start + 2, end).trim();
            // The first matching name wins, and a name with no value after it is ignored; for
            // example, pairs ("a","1") turn "x{{ a }}y" into "x1y" because the key is trimmed.
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                if (key.equals(keyValuePairs[i])) {
                    b.append(keyValuePairs[i + 1] == null ? "" : keyValuePairs[i + 1]);
                    break;
                }
            }
            at = end + 2;
        }
        return b.append(text.substring(at)).toString();
    }

    private final String text;
}
