package oracle.dbtools.common.install;

import java.io.IOException;

/**
 * An installation step that cannot go on.
 */
public class InstallerException extends IOException {
    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
