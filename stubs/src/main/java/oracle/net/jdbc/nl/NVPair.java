// Stand-in for Oracle Net's name-value pair oracle.net.jdbc.nl.NVPair.
package oracle.net.jdbc.nl;

import java.util.ArrayList;
import java.util.List;

/**
 * A name with either an atom or a list of pairs as its value, as in (NAME=atom) or
 * (NAME=(A=1)(B=2)).
 */
public class NVPair {
    final String name;
    String atom;
    final List<NVPair> list = new ArrayList<>();

    NVPair(String name) {
        this.name = name;
    }

    /** The atom, or the list's pairs written without spaces. */
    public String valueToString() {
        if (atom != null) {
            return atom;
        }
        StringBuilder b = new StringBuilder();
        list.forEach(b::append);
        return b.toString();
    }

    @Override
    public String toString() {
        return "(" + name + "=" + valueToString() + ")";
    }
}
