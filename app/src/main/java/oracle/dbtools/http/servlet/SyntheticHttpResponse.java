/*
 * Captures a response in memory over a bare Synthetic proxy, so any call not overridden here does
 * nothing. Status, headers and body live in fields, and the writer and the output stream both feed
 * one byte buffer that getBodyStream copies. sendError and flushBuffer mark it committed, after
 * which resetBuffer and reset throw, while plain writes still go into the buffer.
 * requiresResponseBody tells the pipeline that an error status still needs a page.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A response held in memory: its status, headers and body can be read back.
 */
public class SyntheticHttpResponse extends HttpServletResponseWrapper implements ServletResponseState {
	private int status = SC_OK;
	private EntityHeaders.Builder headers = Entities.headers();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private PrintWriter writer;
	private boolean committed;

	SyntheticHttpResponse() {
		super(Synthetic.instance(HttpServletResponse.class));
	}

	public EntityHeaders getHeaders() {
		return headers.build();
	}

	public InputStream getBodyStream() {
		return new ByteArrayInputStream(body.toByteArray());
	}

	@Override
	public boolean requiresResponseBody() {
		// Only the status and the buffer size count. After sendError(404) the buffer is empty and
		// this is true, and one byte written through the output stream makes it false.
		return status >= 400 && body.size() == 0;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	public void sendError(int sc) {
		sendError(sc, null);
	}

	@Override
	public void sendError(int sc, String msg) {
		// The buffer is reset before committed is set, so a first sendError succeeds. A second one
		// throws IllegalStateException from resetBuffer.
		resetBuffer();
		status = sc;
		committed = true;
	}

	@Override
	public void sendRedirect(String location) {
		// The location is stored as given, unresolved, with status 302.
		setHeader(HttpHeader.LOCATION.text(), location);
		sendError(SC_FOUND);
	}

	@Override
	public void setHeader(String name, String value) {
		headers.set(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		headers.add(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public boolean containsHeader(String name) {
		return getHeader(name) != null;
	}

	@Override
	public String getHeader(String name) {
		// Every header lookup builds the headers afresh from the builder.
		return getHeaders().get(name);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		EntityHeader h = getHeaders().header(name);
		return h == null ? List.of() : h.values();
	}

	@Override
	public Collection<String> getHeaderNames() {
		return getHeaders().headerNames();
	}

	@Override
	public void setContentType(String type) {
		setHeader(HttpHeader.CONTENT_TYPE.text(), type);
	}

	@Override
	public String getContentType() {
		return getHeader(HttpHeader.CONTENT_TYPE.text());
	}

	@Override
	public void setContentLength(int len) {
		setIntHeader(HttpHeader.CONTENT_LENGTH.text(), len);
	}

	@Override
	public void setContentLengthLong(long len) {
		setHeader(HttpHeader.CONTENT_LENGTH.text(), Long.toString(len));
	}

	@Override
	public String getCharacterEncoding() {
		// Always UTF-8, the writer's encoding. setCharacterEncoding is not overridden, so it falls
		// to the bare proxy and has no effect.
		return StandardCharsets.UTF_8.name();
	}

	@Override
	public ServletOutputStream getOutputStream() {
		// Each call gives a new stream writing straight into the shared buffer. Array writes go
		// through OutputStream's byte-by-byte default, and the write listener is ignored.
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	@Override
	public PrintWriter getWriter() {
		// The writer is made once and reused. It buffers, so its text reaches the body only when
		// flushed, as flushBuffer and resetBuffer do.
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null)
			writer.flush();
		committed = true;
	}

	@Override
	public boolean isCommitted() {
		return committed;
	}

	@Override
	public void reset() {
		// committed is left as it is, so a committed response throws here before anything changes.
		resetBuffer();
		status = SC_OK;
		headers = Entities.headers();
	}

	@Override
	public void resetBuffer() {
		if (committed)
			throw new IllegalStateException("committed");
		// Flushing first means text still held by the writer is dropped with the rest, rather than
		// landing in the body later.
		if (writer != null)
			writer.flush();
		body.reset();
	}
}
