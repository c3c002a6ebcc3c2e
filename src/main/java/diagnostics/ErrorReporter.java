package diagnostics;

import app.log.Logger;

/**
 * Reports errors to the app's log.
 */
public final class ErrorReporter {
	private ErrorReporter() {
	}

	public static void report(String tag, String message, Throwable cause) {
		Logger.error(tag + ": " + message, cause);
	}
}
