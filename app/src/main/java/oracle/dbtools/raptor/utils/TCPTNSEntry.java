package oracle.dbtools.raptor.utils;

/**
 * A tnsnames.ora entry, by its name as the file spells it.
 */
public final class TCPTNSEntry {
    private final String name;
    private final String descriptor;

    TCPTNSEntry(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    /**
     * The thin driver URL of the entry's connect descriptor.
     */
    public String getJDBCUrl() {
        return "jdbc:oracle:thin:@" + descriptor;
    }

    @Override
    public String toString() {
        return name + "=" + descriptor;
    }
}
