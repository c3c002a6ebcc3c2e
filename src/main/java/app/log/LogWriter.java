package app.log;

/**
 * Receives the log entries that {@link Logger} hands to its writers.
 */
public interface LogWriter {
	/**
	 * @param path       Where the entry comes from (entity and category).
	 * @param level      The entry's level.
	 * @param message    The text, with the throwable's stack trace appended if there was one.
	 * @param containsPii Whether the text may hold personal data.
	 */
	void write(String path, Logger.Level level, String message, boolean containsPii);
}
