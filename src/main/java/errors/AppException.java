package errors;

/**
 * An error of the app, with a code that names its kind and a readable message.
 */
public class AppException extends Exception {
	private final String errorCode;

	public AppException(String errorCode, String errorMessage, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
