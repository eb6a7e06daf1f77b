package oracle.dbtools.common.jdbc.provider;

/**
 * Whom a connection is made for: the configured user, or the administrator.
 */
public enum ConnectionSchemaType {
    ADMINISTRATOR, USER
}
