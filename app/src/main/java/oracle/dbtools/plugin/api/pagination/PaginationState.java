package oracle.dbtools.plugin.api.pagination;

/**
 * The page a request asks for: the rows to skip and the rows to give.
 */
public record PaginationState(int offset, int limit) {
}
