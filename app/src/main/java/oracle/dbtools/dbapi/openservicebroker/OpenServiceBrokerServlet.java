/*
 * Serves GET of the catalog and PUT of instances on the broker's two paths, only while
 * database.api.enabled is set, and hands the work to a CDBServiceHandler built around this
 * servlet. The connection and the data source identifier are optional injections, so a request may
 * arrive without either.
 */
package oracle.dbtools.dbapi.openservicebroker;

import java.sql.Connection;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The broker of pluggable databases of the request's database, when database.api.enabled is set.
 */
@Provides
@EnabledBy("database.api.enabled")
@Dispatches({ @PathTemplate(value = OSBConstants.CATALOG_URI, methods = "GET"),
		@PathTemplate(value = OSBConstants.INSTANCES_URI, methods = "PUT") })
public class OpenServiceBrokerServlet extends AbstractOpenServiceBroker {

	/**
	 * Without a data source identifier the request belongs to the default pool.
	 */
	@Inject
	OpenServiceBrokerServlet(final ClassLoaderResources resources, final IOStreams streams, final Log log,
			final LocalePreference locale, @Optional final Connection connection, @Optional final DataSourceIdentifier pool) {
		// The pool name seeds the catalog ids, so every request without an identifier shares the
		// ids derived from "default".
		super(resources, streams, log, locale, connection, pool == null ? "default" : pool.pool());
	}

	@Override
	protected OpenServiceBrokerHandler handler() {
		// Each call builds a new handler over this servlet, and none is kept between requests.
		return new CDBServiceHandler(this);
	}

	private static final long serialVersionUID = 1L;
}
