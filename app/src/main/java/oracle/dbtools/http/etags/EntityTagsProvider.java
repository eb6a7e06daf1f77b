/*
 * Computes and checks HTTP entity tags for servlet responses. etag() runs the servlet's doGet
 * against a synthetic, bodiless GET and buffers the result. It digests the status, headers and
 * body into a tag and checks If-None-Match or If-Match against it, throwing NotModifiedException
 * or PreConditionFailedException on a hit. For read requests it then replays the buffered response
 * itself with an ETag header. parse() and entityTag() turn header text into EntityTag values, and
 * a bare "*" condition is treated as absent.
 */
package oracle.dbtools.http.etags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.entities.HeaderName;
import oracle.dbtools.http.errors.NotModifiedException;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;

/**
 * The default implementation of the EntityTags.
 */
@Provides
public class EntityTagsProvider implements EntityTags {

	private final IOStreams streams;
	private final HttpRequests requests;
	private final HttpResponses responses;

	@Inject
	EntityTagsProvider(HttpRequests requests, HttpResponses responses, IOStreams streams) {
		this.requests = requests;
		this.responses = responses;
		this.streams = streams;
	}

	public EntityTag.Builder builder() {
		return new EntityTagBuilder();
	}

	/**
	 * Returns null when the header is missing, or when it is "*" for If-None-Match or If-Match, so
	 * a wildcard is never compared as a tag; "*" in other headers is parsed.
	 */
	public EntityTag entityTag(HttpServletRequest request, String headerName) {
		String value = request.getHeader(headerName);
		if ((value != null) && !("*".equals(value) &&
				("If-None-Match".equals(headerName) || "If-Match".equals(headerName))
		)) {
			return parse(value);
		}
		return null;
	}

        @Override
        public EntityTag entityTag(String text) {
		return builder().append(text).build();
 	}

	/**
	 * Returns false when it has written the whole response itself (read requests) and true when
	 * the caller should go on. Precondition exceptions are thrown before anything is written.
	 */
	public boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet) throws ServletException, IOException {
		boolean hasPrecondition = hasPrecondition(request);
		boolean isRead = requests.isRead(request);
		// Non-read requests without a non-"*" If-Match skip the servlet call entirely.
		if (hasPrecondition || isRead) {
			// Prepare dummy HttpServletRequest and HttpServletResponse instances.
			// These will be used to get the ETag value.
			HttpServletRequest etagRequest = requests.modify(request).method(HttpMethod.GET.method()).removeBody().build();
			SyntheticHttpResponse etagResponse = this.responses.response(etagRequest);
			try {
				// Invoke the servlet
				servlet.doGet(etagRequest, etagResponse);
			} finally {
				// Flushed even when doGet throws, before the exception propagates.
				etagResponse.flushBuffer();
			}
			// Generate the ETag
			Digests.Builder digest = Digests.builder();
			int status = etagResponse.getStatus();
			// The digest takes the status text first, then each header name and value, then the
			// body. Identical status, headers and body give the same tag, and a change to any of
			// them changes it.
			digest.digest(Integer.toString(status));
			ImmutableCollection<Map.Entry<HeaderName, String>> headers = etagResponse.getHeaders().entries();
			for (Map.Entry<? extends CharSequence, String> header : headers) {
				CharSequence name = header.getKey();
				String value = header.getValue();
				digest.digest(name);
				digest.digest(value);
			}
			// Drain entire response into a buffer
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The wrapped stream digests body bytes as they are copied, and the whole body is held
			// in memory for the replay below.
			StreamCopy.drain(digest.stream(etagResponse.getBodyStream()), baos);

			// Generate entity tag from the digest of status, headers and body
			EntityTag tag = builder().digest(false).append(Base64.byteArrayToBase64(digest.build())).build();

			// Decide whether response copy is required
			if (hasPrecondition) {
				// Runs before any output, so a thrown exception leaves the real response
				// untouched.
				validatePrecondition(request, tag);
			}
			if (isRead) {
				// Output cached eTag response
				for (Map.Entry<? extends CharSequence, String> header : headers) {
					String name = header.getKey().toString();
					String value = header.getValue();
					response.addHeader(name, value);
				}
				// setHeader replaces any ETag copied from the servlet's headers above.
				response.setHeader("ETag", tag.toString());
				response.setStatus(status);
				OutputStream out = response.getOutputStream();
				InputStream in = new ByteArrayInputStream(baos.toByteArray());
				streams.copy(in, out);
				response.flushBuffer();
				// False tells the caller the response is already complete.
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks If-None-Match for reads and If-Match otherwise, and "*" does not count. For example,
	 * a PUT with If-Match: "abc" gives true, while If-Match: * gives false.
	 */
	public boolean hasPrecondition(HttpServletRequest request) {
		if (requests.isRead(request)) {
			String condition = request.getHeader(HttpHeader.IF_NONE_MATCH.text());
			if ((condition != null) && (!condition.equals("*"))) {
				return true;
			}
		} else {
			String condition = request.getHeader(HttpHeader.IF_MATCH.text());
			if ((condition != null) && (!condition.equals("*"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An existing EntityTag is returned as is. Otherwise an optional "W/" prefix marks the tag
	 * weak and the rest is decoded as a quoted string, so W/"x1" gives a weak tag with content x1.
	 */
	public EntityTag parse(CharSequence text) {
		if (text == null) {
	    return null;
		}
		if (text instanceof EntityTag) {
			return (EntityTag) text;
		}
		String value = text.toString(); 
	    int pos = 0;
	    EntityTag.Builder tag = builder().digest(false);
		if (value.startsWith("W/")) {
			tag.strength(EntityTag.Strength.WEAK);
			pos += 2;
		}
		QuotedStringValue q = QuotedStringValue.decode(text.subSequence(pos, text.length()));
		String decoded = q.content().toString();
		tag.append(decoded);
		return tag.build();
	}

	/**
	 * The current tag text is parsed back into a tag. Reads throw not-modified when If-None-Match
	 * equals it, and writes throw precondition-failed when If-Match differs. An absent or "*"
	 * header passes.
	 */
	public void validatePrecondition(HttpServletRequest request, CharSequence currentEntityTag) {
		EntityTag current = parse(currentEntityTag);
		if (requests.isRead(request)) {
			EntityTag condition = entityTag(request, "If-None-Match");
			if (condition != null) {
				if (condition.equals(current)) {
					throw notModified(current);
				}
			}
		} else {
			EntityTag condition = entityTag(request, "If-Match");
			if (condition != null) {
				// Match failed
				if (!condition.equals(current)) {
					throw preconditionFailed();
				}
			}
		}
	}

	private ServletResponseException notModified(EntityTag entityTag) {
		return new NotModifiedException(entityTag);
	}

	private ServletResponseException preconditionFailed() {
		return new PreConditionFailedException();
	}
}
