package oracle.dbtools.plugin.api.servlet;

/**
 * An HTTP entity tag; its text is the header form, e.g. {@code "xyz"} or {@code W/"xyz"}.
 */
public interface EntityTag extends CharSequence {
    enum Strength {
        STRONG, WEAK
    }

    interface Builder {
        Builder append(String text);

        /**
         * Whether the appended text is hashed into the tag (the default) or taken as the tag.
         */
        Builder digest(boolean digest);

        Builder strength(Strength strength);

        EntityTag build();
    }
}
