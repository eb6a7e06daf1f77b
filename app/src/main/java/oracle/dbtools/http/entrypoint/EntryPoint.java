/*
 * Runs one request through its per-request service scopes. Every RequestLifecycle from the
 * application scope is told that the request starts, and a child scope is built into which the
 * EntryPointContext injects its values. The request, bound to that child scope, then passes
 * through the Filters chain, whose end hands it to the Dispatcher found in the scope of whatever
 * request reaches it. The child scope is closed before teardown, and the teardown callbacks run
 * even when bootstrapping or filtering throws.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

@Provides
public class EntryPoint {
  private final LocalePreferences localePreferences;
  private final ExecutionTimers timers;
  private final ServletRequests requests;
  private final TrailingSlashes trailingSlashes;
    
  @Inject
  EntryPoint(final TrailingSlashes trailingSlashes, final LocalePreferences localePreferences,
      final ExecutionTimers timers) {
    this.trailingSlashes = trailingSlashes;
    this.localePreferences = localePreferences;
    this.timers = timers;
    this.requests = ServletRequests.getInstance();
  }
  
  public void service(final EntryPointContext context, final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    // This runs before startup, so anything it throws leaves no lifecycle callbacks to undo.
    trailingSlashes.checkTrailingSlashOnContextPath(request);
    Services applicationScope = requests.services(request);
    // This call sits outside the try, so if a startup callback throws, no teardown callbacks run
    // for this request.
    requestStartup(applicationScope);
    try {
      HttpServletRequest bootstrapped = bootstrapRequest(context, request, applicationScope);
      Services bootstrappedScope = requests.services(bootstrapped);
      try {
        final Filters filters = bootstrappedScope.acquire(Filters.class);
        filters.filter(new FilteredServlet(context.servletConfig(), requests), bootstrapped, response);
      } finally {
        // Closed in its own finally, so the bootstrap scope is released even when a filter or the
        // dispatcher fails, and before the teardown callbacks run.
        bootstrappedScope.close();
      }
    } finally {
      requestTeardown(applicationScope);
    }
  }
  
  private HttpServletRequest bootstrapRequest(final EntryPointContext context, final HttpServletRequest request,
      final Services applicationScope) {
    final Services.Builder bootstrapScope = applicationScope.extend();
    // The context must add its values to the builder before build(), because the built scope is
    // what the filters and the dispatcher resolve against.
    context.inject(bootstrapScope);
    final Services bootstrappedScope = bootstrapScope.build("requestBootstrap");
    // Returns the request bound to the new scope, so later requests.services(...) lookups on it
    // resolve in the scope extended from the application scope.
    return requests.services(request, bootstrappedScope);
  }
  
  private void requestStartup(final Services applicationScope) {
    for (final RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
      perRequest.requestStartup();
    }
  }
  
  private void requestTeardown(final Services applicationScope) {
    for (final RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
      perRequest.requestTeardown();
    }
  }
  
  /**
   * Serves as the end of the filter chain: init and destroy do nothing, and service only forwards
   * to the Dispatcher.
   */
  private static final class FilteredServlet implements Servlet {
    private final ServletConfig config;
    private final ServletRequests requests;
    
    FilteredServlet(final ServletConfig config, final ServletRequests requests) {
      this.config = config;
      this.requests = requests;
    }
    
    @Override
    public void destroy() {
      // NA
    }
    
    @Override
    public ServletConfig getServletConfig() {
      return config;
    }
    
    @Override
    public String getServletInfo() {
      return getClass().getName();
    }
    
    @Override
    public void init(final ServletConfig config) throws ServletException {
      // NA
    }
    
    @Override
    public void service(final ServletRequest req, final ServletResponse res)
        throws ServletException, IOException {
      HttpServletRequest filteredRequest = (HttpServletRequest)req;
      HttpServletResponse filteredResponse = (HttpServletResponse)res;
      // The scope is read from the request the filters passed on, which may be a wrapper rather
      // than the bootstrapped request itself.
      final Services requestScope = requests.services(filteredRequest);
      final Dispatcher dispatcher = requestScope.acquire(Dispatcher.class);
      dispatcher.dispatch(getServletConfig(), filteredRequest, filteredResponse);
    }
    
  }
  
  final private static TypeQualifier<RequestLifecycle> PROVIDES_REQUEST_LIFECYCLE = TypeQualifier
      .provides(RequestLifecycle.class);
}
