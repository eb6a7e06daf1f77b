package oracle.dbtools.parser.json;

/** The error of a JSON-RPC response: code, message and the data that the request failed on */
public class ResponseError {
  final int code;
  final String message;
  final Object data;

  public ResponseError(int code, String message, Object data) {
    this.code = code;
    this.message = message;
    this.data = data;
  }

  public String toJson() {
    return "{\"code\":" + code + ",\"message\":\"" + Util.sugarcoatText(String.valueOf(message)) + "\",\"data\":\""
        + Util.sugarcoatText(String.valueOf(data)) + "\"}";
  }
}
