package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads which page of a collection a request asks for.
 */
@Provides
public class Pagination {
    /**
     * The page of the query parameters offset (rows skipped, 0 when absent) and limit (rows on the
     * page, the settings' limit when absent); a value that is not a number is a bad request.
     */
    public PaginationState startPagination(HttpServletRequest request, Settings settings) {
        return new PaginationState(number(request, "offset", 0), number(request, "limit", settings.limit()));
    }

    private static int number(HttpServletRequest request, String name, int absent) {
        String value = request.getParameter(name);
        try {
            return value == null ? absent : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }
    }

    /**
     * How a resource pages: at most limit rows a page.
     */
    public record Settings(int limit) {
    }
}
