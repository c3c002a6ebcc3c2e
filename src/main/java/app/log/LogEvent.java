package app.log;

/**
 * One log entry, handed on by {@link LogDispatcher}.
 */
public class LogEvent {
	public final String path;
	public final Logger.Level level;
	public final String message;
	public final Throwable throwable;

	public LogEvent(String path, Logger.Level level, String message, Throwable throwable) {
		this.path = path;
		this.level = level;
		this.message = message;
		this.throwable = throwable;
	}
}
