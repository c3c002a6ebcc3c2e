package app.log;

/**
 * Hands log events to {@link Logger}'s writers.
 */
public enum LogDispatcher {
	INSTANCE;

	public void dispatch(LogEvent event) {
		Logger.log(event.level, event.path, event.message, event.throwable);
	}
}
