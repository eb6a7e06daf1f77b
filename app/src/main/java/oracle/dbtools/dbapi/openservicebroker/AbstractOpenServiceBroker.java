package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * An Open Service Broker: GET of its catalog, rendered from the handler's catalog template, and
 * PUT of a service instance, which the handler provisions over the request's connection. A
 * request that fails with a ServletResponseException is answered with its status and a
 * ServiceBrokerError body.
 */
public abstract class AbstractOpenServiceBroker extends HttpServletBase {

	AbstractOpenServiceBroker(final ClassLoaderResources resources, final IOStreams streams, final Log log,
			final LocalePreference locale, final Connection connection, final String pool) {
		this.resources = resources;
		this.streams = streams;
		this.log = log;
		this.locale = locale;
		this.connection = connection;
		this.pool = pool;
	}

	protected abstract OpenServiceBrokerHandler handler();

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		try {
			super.service(req, resp);
		} catch (final ServletResponseException e) {
			log.fine("OpenServiceBrokerServlet " + e.statusCode() + ": " + e);
			resp.setStatus(e.statusCode());
			resp.setContentType(ContentTypes.JSON.mediaType());
			MAPPER.writeValue(resp.getWriter(), ServiceBrokerError.from(locale, e));
		}
	}

	/**
	 * The catalog; its ids end with the last 12 digits of the pool name's UUID.
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final OpenServiceBrokerHandler handler = handler();
		final String id = UUID.nameUUIDFromBytes(pool.getBytes(StandardCharsets.UTF_8)).toString().substring(24);
		try (InputStream in = resources.get(handler.staticCatalogPath()).inputStream()) {
			final String catalog = template(streams.asString(in), handler.staticCatalogPath()).render(handler.tokens(id));
			resp.setContentType(ContentTypes.JSON.mediaType());
			resp.getWriter().write(catalog);
		}
	}

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final ProvisioningRequest request;
		try {
			request = MAPPER.readValue(req.getReader(), ProvisioningRequest.class);
		} catch (final JsonProcessingException e) {
			throw new BadRequestException(e, reason("request", DBAPIMessages.from(DBAPIMessages.InvalidFormatException, "request")));
		}
		if (request.plan_id == null) {
			throw new BadRequestException(reason("request", DBAPIMessages.from(DBAPIMessages.MISSING_REQUIRED_PARAMETER, "plan_id")));
		}
		handler().provision(request, resp);
	}

	ClassLoaderResources classLoaderResources() {
		return resources;
	}

	/**
	 * The connection of the request; null when the request has none.
	 */
	Connection connection() {
		return connection;
	}

	/**
	 * Whether the text holds a character that could end a quoted value or a statement of a
	 * script: a quote, a semicolon or a control character.
	 */
	boolean containsIllegalChars(final char[] text) {
		for (final char c : text) {
			if (Character.isISOControl(c) || "'\";".indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	JsonGenerator createGenerator(final Writer writer) throws IOException {
		return MAPPER.getFactory().createGenerator(writer);
	}

	/**
	 * The part of a script's output from the statement that failed on, else all of it, with
	 * double-quoted text left out, as it may hold the script's passwords.
	 */
	String errorReport(final String output) {
		final int at = output.indexOf(SQLScripts.ERROR);
		return (at < 0 ? output : output.substring(at)).trim().replaceAll("\"([^\"]|\"\")*\"", "\"...\"");
	}

	Log log() {
		return log;
	}

	ObjectMapper mapper() {
		return MAPPER;
	}

	IOStreams streams() {
		return streams;
	}

	TashTemplate template(final String text, final String name) {
		return new TashTemplate(text, name);
	}

	private final transient ClassLoaderResources resources;
	private final transient IOStreams streams;
	private final transient Log log;
	private final transient LocalePreference locale;
	private final transient Connection connection;
	private final String pool;

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final long serialVersionUID = 1L;
}
