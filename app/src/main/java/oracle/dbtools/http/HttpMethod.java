package oracle.dbtools.http;

public enum HttpMethod {
    DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT;

    public String method() {
        return name();
    }

    /**
     * Whether the method only reads: GET or HEAD.
     */
    public static boolean isRead(String method) {
        return GET.name().equalsIgnoreCase(method) || HEAD.name().equalsIgnoreCase(method);
    }
}
