/*
 * Reads a url-encoded form body at once into a multi-map of decoded parameters, matching the
 * content type case-insensitively by prefix so that a charset suffix still counts. The raw bytes
 * are kept so that body() can give a new stream over them on each call. A body of any other type
 * keeps the original stream, which can be read only once.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * A request body. A url-encoded form is read at once into its parameters and kept so that it can
 * still be read; any other body is left to stream.
 */
public final class FormBody {
	private final ImmutableMultiMap<String, String> parameters;
	private final byte[] form;
	private final ServletInputStream body;

	private FormBody(ImmutableMultiMap<String, String> parameters, byte[] form, ServletInputStream body) {
		this.parameters = parameters;
		this.form = form;
		this.body = body;
	}

	public static FormBody formBody(HttpServletRequest request) {
		try {
			return formBody(request.getMethod(), request.getContentType(), request.getInputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FormBody formBody(String method, String contentType, ServletInputStream body) {
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		// A null or other content type leaves the parameters empty and the stream unread.
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
			return new FormBody(parameters.build(), null, body);
		try {
			byte[] form = body.readAllBytes();
			// ISO-8859-1 maps each byte to one char, so percent escapes pass through intact until
			// decode reads them as UTF-8, turning '+' into a space. Example: "a=1&b&&c=%C3%A9"
			// gives a=1, b="" and c="é", and the empty pair between the two '&' is skipped.
			for (String pair : new String(form, StandardCharsets.ISO_8859_1).split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					parameters.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
			return new FormBody(parameters.build(), form, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ImmutableMultiMap<String, String> parameters() {
		return parameters;
	}

	/**
	 * The body; a form is read afresh from its start on every call.
	 */
	public ServletInputStream body() {
		// form is non-null only for url-encoded bodies, whose original stream was already drained.
		return form == null ? body : ServletInStream.servletStream(new ByteArrayInputStream(form));
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
