/*
 * Resolves a host name to a tenant mapping by asking a remote configuration service, and can turn
 * that mapping into a JDBC data source. load gets the host request from the RemoteConfiguration,
 * tags it with a fresh ECID and calls it. On a 200 response it parses the body into a
 * RemoteMapping, wraps that in a RemotePoolLocator carrying the response's entity version, and has
 * JDBCTenantMappings build the tenant mapping. dataSource chains load with mappings.dataSource and
 * turns I/O failures into an empty result.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * The {@link RemoteTenantMappingLoader} class is responsible for translating
 * URL to database mappings discovered in a remote configuration.
 *
 */
@Provides
@ApplicationScoped
@Priority(1001)
public class RemoteTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {

    private final Log log;
    private final JDBCTenantMappings mappings;
    private final RemoteMappingReader reader;

    /**
     * May be null because it is injected as optional; in that case load returns empty for every
     * host.
     */
    private final RemoteConfiguration remoteConfiguration;

    @Inject
    RemoteTenantMappingLoader(Log log, JDBCTenantMappings mappings, @Optional RemoteConfiguration remoteConfiguration) {
        this.log = log;
        this.mappings = mappings;
        this.remoteConfiguration = remoteConfiguration;
        this.reader = new RemoteMappingReader();
    }

    /**
     * Any IOException from load is logged as a warning and reported as empty, so a failure and an
     * unmapped host both yield empty here.
     */
    public java.util.Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
        try {
            return load(id).map(mappings::dataSource);
        } catch (IOException e) {
            log.warning(e);
            return java.util.Optional.empty();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return a new tenant mapping for the specified host name; else
     *         {@link java.util.Optional#empty()} if no tenant mapping was defined for the
     *         specified host
     * @throws IOException if an I/O error occurs while loading the tenant mapping
     */
    @Override
    public java.util.Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
        if (remoteConfiguration != null) {
            try {
                String host = id.host();
                WebRequest hostMappingRequest = remoteConfiguration.mapHost(host);
                // When mapHost returns null, no call is made and the result is empty.
                if (hostMappingRequest != null) {
                    // use a random ECID that can be tracked across the requestor/provider
                    String ecid = Identifiers.randomIdentifier();
                    WebRequest withECID = hostMappingRequest.
                                                modify().
                                                ecid(ecid). // adds ECID
                                            build();

                    WebResponse response = withECID.call();
                    // Only an exact 200 counts as success. Any other status, including other 2xx
                    // codes, becomes a RemoteURLMappingException.
                    if (response.status() != HttpURLConnection.HTTP_OK) {
                        throw new RemoteURLMappingException(host, response);
                    }
                    // The try block closes the response body after parsing, whether or not parsing
                    // succeeds.
                    try (InputStream content = response.body()) {
                        RemoteMapping mapping = reader.readMappingResult(content);
                        // The locator keeps the response's entity version alongside the parsed
                        // mapping.
                        JDBCPoolLocator locator = locator(mapping, response.entityVersion());
                        JDBCTenantMapping tenantMapping = mappings.mapping(id, locator);
                        return java.util.Optional.of(tenantMapping);
                    }
                }
            } catch (RemoteURLMappingException e) {
                if (!e.isNotFound()) {
                    // anything other than a 404 is propagated; a 404 is only logged
                    throw e;
                }
                // For a 404, the exception is logged as a warning and the method falls through to
                // an empty result.
                e.log(log);
            }
        }
        return java.util.Optional.empty();
    }

    private JDBCPoolLocator locator(RemoteMapping mapping, HttpEntityVersion entityVersion) {
        return new RemotePoolLocator(mapping, entityVersion);
    }

}
