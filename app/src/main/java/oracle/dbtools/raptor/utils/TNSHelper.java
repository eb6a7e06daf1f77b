package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads tnsnames.ora files.
 */
public final class TNSHelper {
    private TNSHelper() {
    }

    /**
     * The entries "name[, name...] = (descriptor)" of the file in their order, white space and
     * # comments left out of the descriptors.
     *
     * @throws IOException when the file cannot be read or an entry is not closed
     */
    public static List<TCPTNSEntry> parseTnsFile(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("#[^\n]*", "");
        List<TCPTNSEntry> entries = new ArrayList<>();
        int at = 0;
        for (int equals; (equals = text.indexOf('=', at)) >= 0;) {
            StringBuilder descriptor = new StringBuilder();
            int depth = 0;
            int i = equals + 1;
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                if (depth == 0 && !Character.isWhitespace(c) && c != '(') {
                    break;
                }
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (!Character.isWhitespace(c)) {
                    descriptor.append(c);
                }
            }
            if (depth != 0) {
                throw new IOException("Unbalanced parentheses in " + file);
            }
            for (String name : text.substring(at, equals).split(",")) {
                entries.add(new TCPTNSEntry(name.trim(), descriptor.toString()));
            }
            at = i;
        }
        return entries;
    }
}
