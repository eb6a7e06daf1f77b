package oracle.dbtools.http.ecid;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the ECID a client or proxy sent in the X-Request-ID header, so that logs of one request
 * correlate across hops.
 */
@Provides
public class ECIDs {
    /**
     * The ECID of the header; a value that is not 1 to 64 letters, digits, '.', '_' or '-' is
     * ignored, so that it cannot forge log lines.
     */
    public Optional<ECID> external(HttpServletRequest request) {
        String value = request.getHeader(HEADER);
        return value != null && VALID.matcher(value).matches() ? Optional.of(new ECID(value)) : Optional.empty();
    }

    public static final String HEADER = "X-Request-ID";
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
}
