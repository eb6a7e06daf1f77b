// Stand-in for Oracle UCP's interface oracle.ucp.ConnectionLabelingCallback.
package oracle.ucp;

import java.util.Properties;

public interface ConnectionLabelingCallback {
    int cost(Properties requestedLabels, Properties currentLabels);

    boolean configure(Properties requestedLabels, Object connection);
}
