package oracle.dbtools.http.errors;

/**
 * Thrown when request content type is unsupported.
 */
public class UnsupportedMediaTypeException extends ServletResponseException {

	private static final long serialVersionUID = 754321447230710859L;

	/**
	 * Constructs this exception.
	 * 
	 * @param reasons
	 *          The reason codes.
	 */
	public UnsupportedMediaTypeException(Reason... reasons) {
		// The status is always 415, reported as a user error rather than a server error.
		super(415, USER_ERROR, reasons);
	}

	/**
	 * Constructs this exception.
	 * 
	 * @param cause
	 *          The cause (may be null).
	 * @param reasons
	 *          The reason codes.
	 */
	public UnsupportedMediaTypeException(Throwable cause, Reason... reasons) {
		super(415, USER_ERROR, cause, reasons);
	}

}
