package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.Objects;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Immutable database pool configuration.
 */
public class DatabasePoolConfiguration implements Configuration, HasHttpEntityVersion {
    
    /**
     * Defines a database pool configuration.
     * 
     * @param id The database identifier.
     * 
     * @param created The modification timestamp for this database pool.
     * 
     * @param conf The database pool configuration.
     * 
     * @throws NullPointerException When the database identifier is null, the
     * configuration is null, or the created time is null.
     */
    public DatabasePoolConfiguration(final DataSourceIdentifier id,
            final Instant created, final Configuration conf) {
        // `build()` also goes through here, so a builder with a missing id, timestamp or
        // configuration fails when built.
        Objects.requireNonNull(id);
        Objects.requireNonNull(created);
        Objects.requireNonNull(conf);
        this.id = id;
        this.created = created;
        this.conf = conf;
    }

    /**
     * Returns the time at which this database configuration was created or
     * modified.
     */
    public Instant created() {
        return this.created;
    }
    
    /**
     * Returns the configuration's HTTP entity version or an entity version with
     * no value when the configuration does not advertise an entity version.
     */
    @Override
    public HttpEntityVersion entityVersion() {
        // Configurations without a version still yield a non-null value.
        if (conf instanceof HasHttpEntityVersion) {
            return ((HasHttpEntityVersion) conf).entityVersion();
        }
        return HttpEntityVersion.NO_VERSION;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and the hash code come only from the wrapped configuration. The id and creation
        // time play no part, so two pools with different ids can be equal.
        return obj instanceof DatabasePoolConfiguration && conf.equals(((DatabasePoolConfiguration) obj).conf);
    }
    
    /**
     * @see Configuration#get(java.lang.String)
     */
    @Override
    public String get(String name) {
        return conf.get(name);
    }
    
    /**
     * @see Configuration#getPassword(java.lang.String)
     */
    @Override
    public String getPassword(String name) {
        return conf.getPassword(name);
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return conf.hashCode();
    }
    
    /**
     * Returns the database identifier.
     */
    public DataSourceIdentifier id() {
        return this.id;
    }
    
    /**
     * Returns a database pool configuration builder initialized with values
     * from this database configuration.
     */
    public Builder modify() {
        // The builder shares the same id, timestamp and configuration references.
        return new Builder().
                id(this.id).
                created(this.created).
                conf(this.conf);
    }
    
    /**
     * @see Configuration#propertyNames()
     */
    @Override
    public Iterable<String> propertyNames() {
        return conf.propertyNames();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DatabasePoolConfiguration " +
                "[id=" + id +
                ", created=" + created +
                ", conf=" + conf +
                "]";
    }
    
    /**
     * Returns an id string that is unique for every combination of id and
     * created modifier.
     */
    public String uniquePoolName() {
        // Joins the id and the ISO-8601 text of the creation instant with a hyphen. The same id
        // with a changed timestamp gives a new name.
        final StringBuilder b = new StringBuilder(id().toString());
        b.append('-');
        b.append(created());
        return b.toString();
    }
    
    /**
     * Database pool configuration builder.
     */
    public static class Builder {
        
        /**
         * @see Object#Object()
         */
        private Builder() {
            // Private, so builders are only obtained from `modify()`.
            super();
        }
        
        /**
         * Returns a new database pool configuration from this builder.
         */
        public DatabasePoolConfiguration build() {
            return new DatabasePoolConfiguration(id, created, conf);
        }
        
        /**
         * Updates the database pool configuration.
         * 
         * @param conf The database pool configuration.
         */
        public Builder conf(final Configuration conf) {
            this.conf = conf;
            return this;
        }
        
        /**
         * Updates the modification timestamp for this database pool.
         * 
         * @param created The modification timestamp for this database pool.
         */
        public Builder created(final Instant created) {
            this.created = created;
            return this;
        }
        
        /**
         * Updates the database pool identifier.
         * 
         * @param id The database pool identifier.
         */
        public Builder id(final DataSourceIdentifier id) {
            this.id = id;
            return this;
        }
        
        /**
         * The database pool configuration.
         */
        private Configuration conf;
        
        /**
         * The modification timestamp for this database pool.
         */
        private Instant created;
        
        /**
         * The database pool identifier.
         */
        private DataSourceIdentifier id;
    }
    
    /**
     * The database pool configuration.
     */
    private final Configuration conf;
    
    /**
     * The modification timestamp for this database pool.
     */
    private final Instant created;
    
    /**
     * The database pool identifier.
     */
    private final DataSourceIdentifier id;
}
