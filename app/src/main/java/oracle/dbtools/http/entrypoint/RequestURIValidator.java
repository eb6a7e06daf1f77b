package oracle.dbtools.http.entrypoint;

import oracle.dbtools.common.util.URIs;

/**
 * Refuses a request target holding characters that a URI may not contain (RFC 3986): controls,
 * spaces, non-ASCII text, {@code " < > \ ^ ` { | }}, or a '%' not followed by two hex digits.
 */
class RequestURIValidator {
  void validate(String uri) throws URIs.IllegalURIException {
    for (int i = 0; i < uri.length(); i++) {
      char c = uri.charAt(i);
      if (c == '%' ? i + 2 >= uri.length() || Character.digit(uri.charAt(i + 1), 16) < 0
          || Character.digit(uri.charAt(i + 2), 16) < 0 : c <= ' ' || c > '~' || "\"<>\\^`{|}".indexOf(c) >= 0) {
        throw new URIs.IllegalURIException(uri);
      }
    }
  }
}
