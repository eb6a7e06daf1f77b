/*
 * Builds the filter chain for one request. Every Filter its request scope provides is acquired and
 * copied into a list, which goes to a FilterChainImpl that runs each filter in turn and then
 * services the servlet.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Runs a request through the filters of its scope, in their @Priority order, and then the servlet.
 */
@Provides
public class Filters {
    public void filter(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        List<Filter> filters = new ArrayList<>();
        // The list is built again on each call from the request's own scope. Copying into a List
        // gives FilterChainImpl access to each filter by position.
        Iterables.add(filters, ServletRequests.getInstance().services(request).acquireAll(FILTERS, true));
        new FilterChainImpl(filters, servlet).doFilter(request, response);
    }

    /**
     * Qualifier that selects every provider of Filter.
     */
    private static final TypeQualifier<Filter> FILTERS = TypeQualifier.provides(Filter.class);
}
