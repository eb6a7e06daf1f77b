package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorPageRenderer;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.common.util.Closeables;

/** A servlet request that has been mapped to determine which scope
 * it is valid in.
 * 
 */
class URLMappedRequest extends HttpServletRequestWrapper implements AutoCloseable {

	/**
	 * Once set, this flag passes ownership of scope from close() to AsyncCleanup.
	 */
	private boolean isAsync = false;
	
	private final transient Log log;
	private final transient ErrorLogger errors;
	private final transient boolean printDebugToScreen;
	
	private final Clock clock;
	private final Services scope;
	private final transient ECID ecid;
	private final transient RequestTracingContext tracingContext;

	private final transient String externalErrorPath;
	
	private static final TypeQualifier<String> ERROR_EXTERNAL_PATH = TypeQualifier.named(String.class, "error.externalPath");
	private static final TypeQualifier<Boolean> PRINT_DEBUG_TO_SCREEN = TypeQualifier.named(boolean.class, "debug.printDebugToScreen");

	
	/**
	 * Every collaborator the async error handler needs is resolved here, while the scope is open.
	 * Rendering an error page later then needs no further lookups.
	 */
	private URLMappedRequest(HttpServletRequest request, Services scope) {
		super(request);
		this.scope = scope;

		final InstanceLocator locator = scope.acquire(InstanceLocator.class);

		LogPipe log = locator.select(LogPipe.class).get();
		this.errors = new ErrorLogger(log);
		this.log = errors.log();
		this.printDebugToScreen = locator.select(PRINT_DEBUG_TO_SCREEN).get();

		tracingContext = locator.select(RequestTracingContext.class).get();
		this.ecid = tracingContext.ecid();
		this.externalErrorPath = locator.select(ERROR_EXTERNAL_PATH).getOrNull(); 
		this.clock = locator.select(Clock.class).get();
	}

	


	/** Close this URL mapped request wrapper and release any resources associated with it.
	 * 
	 */
	@Override
	public void close() {
		// this is NOT an async request
		// so it can safely be closed, as it's scope
		// will not be needed anyway.
		if (!isAsync) {
			// For async requests the scope stays open until AsyncCleanup.onComplete releases it.
			// Closing it here would pull it from under the async worker.
			_close();
		} // otherwise the cleanup is handled by the async worker
	}

	/** Reports the scope associated with this URL mapped request.
	 * 
	 * @return The scope of this request
	 */
	public Services scope() {
		return scope;
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {

		final AsyncContext asyncContext = super.startAsync();
		// Runs only after super.startAsync succeeds. If that throws IllegalStateException, isAsync
		// stays false and close() still releases the scope.
		markRequestAsync(asyncContext);
		return asyncContext;
	}


	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		final AsyncContext asyncContext = super.startAsync(servletRequest, servletResponse);
		markRequestAsync(asyncContext);
		return asyncContext;
	}

	/** Reports the request details as a string for, for example, debugging purposes.
	 * 
	 * @return A String that describes this request and the request it wraps.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	private void _close() {

		Closeables.close(scope);
	}

	private void markRequestAsync(AsyncContext asyncContext) {
		this.isAsync = true;
		asyncContext.addListener(new AsyncCleanup());
	}

	/** Create a new URL mapped request that bridges the given input request into the provided scope.
	 * 
	 * @param request The input request to bridge into the next scope
	 * @param scope The scope to bridge into.
	 * 
	 * @return The initialized URL mapped request that represents the given information.
	 */
	static URLMappedRequest from(ServletRequest request, Services.Builder scope) {

		// The new scope is attached to the wrapped request so downstream code can find it. This
		// wrapper owns the scope and is responsible for closing it.
		final Services urlMappedScope = scope.build("URL Mapped Scope");
		final HttpServletRequest withUrlMappedScope = ServletRequests.getInstance().services(request, urlMappedScope);
		return new URLMappedRequest(withUrlMappedScope, urlMappedScope);
	}

	
	private final class AsyncCleanup implements AsyncListener {

		@Override
		public void onComplete(AsyncEvent event) throws IOException {

			log.finest("Async request completed succesfully");
			// For async requests, this is the only place the scope is released.
			_close();


		}

		@Override
		public void onError(AsyncEvent event) throws IOException {
			// Errors and timeouts only render an error page. Releasing the scope is left to
			// onComplete.
			handleErrorEvent(event);
		}

		@Override
		public void onStartAsync(AsyncEvent event) throws IOException {

			log.finest("Start async request");
		}

		@Override
		public void onTimeout(AsyncEvent event) throws IOException {
			handleErrorEvent(event);
		}

		void handleErrorEvent(AsyncEvent event) throws IOException {
			try {

				ServletRequest request = event.getSuppliedRequest();
				ServletResponse response = event.getSuppliedResponse();
				Throwable t = event.getThrowable();

				// Taken when the error is handled, not when the request started.
				Instant now = clock.instant();
				errors.log(tracingContext, t);

				final HasServletResponse renderer = 
						new ErrorPageRenderer(
								log,
								printDebugToScreen,
								externalErrorPath,
								"",
								now,
								ecid,
								t);
				renderer.service(request, response);

			} catch (ServletException e) {
				// Rendering failures are logged rather than rethrown, so this listener only
				// propagates IOException.
				log.severe(e);
			}
		}

	}
}
