package oracle.dbtools.plugin.api.di;

/**
 * The annotation support that every scope offers to the services it creates.
 */
public final class Annotations {
    private Annotations() {
    }

    public static Annotations instance() {
        return INSTANCE;
    }

    private static final Annotations INSTANCE = new Annotations();
}
