package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filters still to run, then the servlet. Each step hands the next filter a chain of its own,
 * so a chain can be run again from where it stands.
 */
public class FilterChainImpl implements FilterChain {
    public FilterChainImpl(List<Filter> filters, Servlet servlet) {
        this(filters, 0, servlet);
    }

    private FilterChainImpl(List<Filter> filters, int next, Servlet servlet) {
        this.filters = filters;
        this.next = next;
        this.servlet = servlet;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (next < filters.size()) {
            filters.get(next).doFilter(request, response, new FilterChainImpl(filters, next + 1, servlet));
        } else {
            servlet.service(request, response);
        }
    }

    public FilterChain duplicate() {
        return new FilterChainImpl(filters, next, servlet);
    }

    private final List<Filter> filters;
    private final int next;
    private final Servlet servlet;
}
