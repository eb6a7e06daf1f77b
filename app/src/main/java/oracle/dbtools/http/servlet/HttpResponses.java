package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Singleton;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the responses the pipeline works with.
 */
@Provides
@Singleton
public class HttpResponses {
	HttpResponses() {
	}

	public static HttpResponses getInstance() {
		return INSTANCE;
	}

	/**
	 * A view of the container's response that tracks whether a body was written, so that an error
	 * status set without one gets the error page. sendError sets the status and leaves the body to
	 * that page.
	 */
	public HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response) {
		return response instanceof ServletResponseState ? response : new Normalized(response);
	}

	public SyntheticHttpResponse response(HttpServletRequest request) {
		return new SyntheticHttpResponse();
	}

	private static final HttpResponses INSTANCE = new HttpResponses();

	private static final class Normalized extends HttpServletResponseWrapper implements ServletResponseState {
		private boolean written;

		Normalized(HttpServletResponse response) {
			super(response);
		}

		@Override
		public boolean requiresResponseBody() {
			return getStatus() >= 400 && HttpStatusCode.hasBody(getStatus()) && !written && !isCommitted();
		}

		@Override
		public void sendError(int sc) {
			sendError(sc, null);
		}

		@Override
		public void sendError(int sc, String msg) {
			resetBuffer();
			setStatus(sc);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			written = true;
			return super.getOutputStream();
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			written = true;
			return super.getWriter();
		}

		@Override
		public void reset() {
			super.reset();
			written = false;
		}
	}
}
