package oracle.dbtools.common.wallet;

import oracle.dbtools.jdbc.DataSourceBuilder;

/**
 * The user and password a database service is reached with.
 */
public interface ServiceCredentials {
    String user();

    /**
     * @return the password, or null when none is known
     */
    char[] password();

    default void configure(DataSourceBuilder<?> builder) {
        builder.credentials(user(), password());
    }
}
