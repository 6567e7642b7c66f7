package be.evletor.exception;

import java.util.List;

/**
 * Failure while fetching or reading data from the web API. The error code tells transport
 * failures (1) from parse failures (2); it is null when no code was given.
 */
public class STIBException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Integer errorCode;

	public STIBException(Exception cause) {
		super(cause);
		this.errorCode = null;
	}

	/**
	 * @param key    names the failure; it becomes the message
	 * @param errors errors reported by the server, if any; the app's parsers pass none
	 */
	public STIBException(Exception cause, String key, List<Error> errors, int errorCode) {
		super(key, cause);
		this.errorCode = errorCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}
}
