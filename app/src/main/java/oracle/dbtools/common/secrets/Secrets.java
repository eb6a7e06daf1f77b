package oracle.dbtools.common.secrets;

/**
 * The secrets available to the process.
 */
public final class Secrets {
    private Secrets() {
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    private static final Secrets INSTANCE = new Secrets();
}
