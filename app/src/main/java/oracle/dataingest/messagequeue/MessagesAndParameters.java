/*
 * An immutable reported message: its time is already text, and its parameters are name and value
 * strings paired in NameValuePair.
 */
package oracle.dataingest.messagequeue;

/**
 * A queued message as the copy job reports it: when, the message key and its named parameters.
 */
public class MessagesAndParameters {

  private final String timestamp;
  private final String logMessage;
  /**
   * The array is stored and returned as given, not copied, so changes made by whoever holds it
   * show through here.
   */
  private final NameValuePair[] parameters;

  public MessagesAndParameters(String timestamp, String logMessage, NameValuePair[] parameters) {
    this.timestamp = timestamp;
    this.logMessage = logMessage;
    this.parameters = parameters;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getLogMessage() {
    return logMessage;
  }

  public NameValuePair[] getParameters() {
    return parameters;
  }

  public static class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }
}
