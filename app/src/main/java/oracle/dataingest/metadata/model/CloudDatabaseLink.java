package oracle.dataingest.metadata.model;

/**
 * The database link a source is read over; no name (null or empty) means the local database.
 */
public class CloudDatabaseLink {

    private final String name;

    public CloudDatabaseLink(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isLinkNameSet() {
        return name != null && name.length() > 0;
    }

    /**
     * The object named over the link: object@link, or the object itself when no link is set.
     */
    public String appendDBLinkName(String object) {
        return isLinkNameSet() ? object + "@" + name : object;
    }
}
