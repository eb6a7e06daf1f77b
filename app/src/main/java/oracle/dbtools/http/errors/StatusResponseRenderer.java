/*
 * Renders an HTML error page for the status already set on a response, but only if nothing has
 * been committed yet. It first captures the status, headers and request URI from the response,
 * because reset() then clears them. It fills an error template, chosen by status and locale, with
 * the status code and message, timestamp, request id and the unauthorized and debug fragments. It
 * then adds the captured headers back, writes the page and flushes it.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Renders the HTTP response status code as html
 * We save the headers and copy to the returning servlet so they are included in the response
 */
class StatusResponseRenderer extends ResponseRendererBase {

	/**
	 * Trace text passed to debug() when the page's debug fragment is built.
	 */
	private final String trace;

	StatusResponseRenderer(Log log, boolean printDebugToScreen, String externalErrorPath, String trace,
	    Instant timestamp, ECID ecid) {
		super(log, printDebugToScreen, externalErrorPath, timestamp, ecid);
		this.trace = trace;
	}

	/**
	 * Writes the HTTP response to the HTTP servlet response.
	 * 
	 * @param req
	 *          The HTTP servlet request.
	 * @param resp
	 *          The HTTP servlet response.
	 * @return true
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public boolean service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		// When the response is already committed, nothing is written, but the method still returns
		// true.
		if (!response.isCommitted()) {
			// Stays false, so unauthorized() is always called without sign-in support.
			boolean supportsSignIn = false;
			// Status, headers and URI must be read before reset() below, which discards the
			// response's status and headers.
			int status = status(response);
			EntityHeaders headers = headers(response);
			UriRequest uri = uriRequest(request, response);

			// Clears the buffer, status and headers so the error page replaces whatever was partly
			// produced.
			response.reset();

			LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
			Template errorTemplate = errorTemplate(status, localePreference);
			response.setContentType(HTML.mediaType());
			// Restores the status captured before reset(); for example, a 404 read at the top is
			// set again here.
			response.setStatus(status);

			String unauthorizedHtml = unauthorized(localePreference, uri, status, supportsSignIn);
			String debugHtml = debug(localePreference, trace, null);
			String timeStamp = timestamp(request);
			String requestId = requestId(request);

			// "reasons" is always filled with an empty string by this renderer.
			String html = errorTemplate.encode(
			    "statusCode", Integer.toString(status),
			    "statusMessage", HttpStatusCode.message(status),
			    "timeStamp", timeStamp,
			    "requestId", requestId,
					"reasons", "",
			    "unauthorized", unauthorizedHtml,
			    "debug", debugHtml
			);
			// Adds the captured headers back after reset() so they reach the client; addHeader
			// keeps every value of a repeated header.
			for (Map.Entry<? extends CharSequence, String> entry : headers.entries()) {
				String header = entry.getKey().toString();
				String value = entry.getValue();
				response.addHeader(header, value);
			}
			writeHtml(html, response);
			// Commits the response, so later writers see isCommitted() as true.
			response.flushBuffer();
		}
		return true;
	}

	/**
	 * Copies every name/value pair from a ServletResponseState; any other response type gives an
	 * empty header set.
	 */
	private EntityHeaders headers(HttpServletResponse response) {
		EntityHeaders.Builder headers = Entities.headers();
		if (response instanceof ServletResponseState) {
			ServletResponseState state = (ServletResponseState) response;
			for (String header : state.getHeaderNames()) {
				for (String value : state.getHeaders(header)) {
					headers.add(header, value);
				}
			}
		}
		return headers.build();
	}

	/**
	 * Assumes the response is a ServletResponseState; any other type throws ClassCastException.
	 */
	private int status(HttpServletResponse response) {
		return ((ServletResponseState) response).getStatus();
	}

}
