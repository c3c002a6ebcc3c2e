/*
 * Sends log text down two separate paths. The debug, error, info, verbose and warn methods write
 * straight to the Android log. They tag each entry with the caller's class name and split long
 * messages into linked pieces. The log* methods build a path of the form "entity/category" and
 * hand the text, with any stack trace appended, to every writer in a shared concurrent map. The
 * platform string is only stored and returned, and the log path does not read it.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	public static void debug(String msg) {
		debug(msg, null);
	}

	/**
	 * msg must be non-null because its length is read first. Over 1024 chars, the message becomes
	 * a first piece of 1000 chars plus " >>" and a rest prefixed "<< ". The rest recurses and may
	 * split again: 2500 chars gives 1003, then 1003, then 506. Each piece gets the same throwable,
	 * so its trace repeats with every piece.
	 */
	public static void debug(String msg, Throwable tr) {
		int maxLogSize = 1024;
		if (msg.length() > maxLogSize) {
			debug(msg.substring(0, maxLogSize - 24) + " >>", tr);
			debug("<< " + msg.substring(maxLogSize - 24), tr);
			return;
		}

		if (tr == null)
			Log.d(getCallerClassName(), msg);
		else
			Log.d(getCallerClassName(), msg, tr);
	}

	/**
	 * The trace of a new Throwable starts inside Logger itself. The first frame from any other
	 * class is therefore the code that called the logger. Returns null only if every frame belongs
	 * to Logger.
	 */
	private static StackTraceElement findCallerElement() {
		StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
		for (StackTraceElement st : stackTraceElements) {
			if (!(Logger.class.getName().equals(st.getClassName())))
				return st;
		}
		return null;
	}

	/**
	 * Returns null when no caller frame is found or its class name is empty. That null is then
	 * used as the log tag.
	 */
	private static String getCallerClassName() {
		String callerClassName = null;
		StackTraceElement element = findCallerElement();
		if (element != null) {
			callerClassName = element.getClassName();
			if (callerClassName != null && !TextUtils.isEmpty(callerClassName)) {
				return callerClassName;
			}
		}
		return null;
	}

	public static void error(String msg) {
		error(msg, null);
	}

	/**
	 * Splits long messages the same way as debug; see there for the numbers.
	 */
	public static void error(String msg, Throwable tr) {
		int maxLogSize = 1024;
		if (msg.length() > maxLogSize) {
			error(msg.substring(0, maxLogSize - 24) + " >>", tr);
			error("<< " + msg.substring(maxLogSize - 24), tr);
			return;
		}

		if (tr == null)
			Log.e(getCallerClassName(), msg);
		else
			Log.e(getCallerClassName(), msg, tr);
	}

	public static void info(String msg) {
		info(msg, null);
	}

	/**
	 * Splits long messages the same way as debug.
	 */
	public static void info(String msg, Throwable tr) {
		int maxLogSize = 1024;
		if (msg.length() > maxLogSize) {
			info(msg.substring(0, maxLogSize - 24) + " >>", tr);
			info("<< " + msg.substring(maxLogSize - 24), tr);
			return;
		}

		if (tr == null)
			Log.i(getCallerClassName(), msg);
		else
			Log.i(getCallerClassName(), msg, tr);
	}

	public static void verbose(String msg) {
		verbose(msg, null);
	}

	/**
	 * Splits long messages the same way as debug.
	 */
	public static void verbose(String msg, Throwable tr) {
		int maxLogSize = 1024;
		if (msg.length() > maxLogSize) {
			verbose(msg.substring(0, maxLogSize - 24) + " >>", tr);
			verbose("<< " + msg.substring(maxLogSize - 24), tr);
			return;
		}

		if (tr == null)
			Log.v(getCallerClassName(), msg);
		else
			Log.v(getCallerClassName(), msg, tr);
	}

	public static void warn(String msg) {
		warn(msg, null);
	}

	/**
	 * Splits long messages the same way as debug.
	 */
	public static void warn(String msg, Throwable tr) {
		int maxLogSize = 1024;
		if (msg.length() > maxLogSize) {
			warn(msg.substring(0, maxLogSize - 24) + " >>", tr);
			warn("<< " + msg.substring(maxLogSize - 24), tr);
			return;
		}

		if (tr == null)
			Log.w(getCallerClassName(), msg);
		else
			Log.w(getCallerClassName(), msg, tr);
	}

	/** The levels of the entries handed to the writers. */
	public enum Level {
		ERROR,
		WARN,
		INFO,
		VERBOSE,
		DEBUG,
	}

	/**
	 * Keyed by writer name, so adding a second writer under a name replaces the first.
	 * ConcurrentHashMap rejects null names and writers. Iteration in log sees writers added
	 * concurrently only loosely.
	 */
	private static final Map<String, LogWriter> writers = new ConcurrentHashMap<>();
	/**
	 * Volatile so a value set on one thread is seen by others. It starts as the empty string.
	 */
	private static volatile String platform = "";

	/** Adds (or replaces) a named writer that receives every entry of the log* methods. */
	public static void addWriter(String name, LogWriter writer) {
		writers.put(name, writer);
	}

	public static void setPlatform(String value) {
		platform = value;
	}

	public static String getPlatform() {
		return platform;
	}

	/** Hands one entry to every writer; the throwable's stack trace follows the message. */
	public static void log(Level level, String path, String message, Throwable tr) {
		// A null message becomes empty. The stack trace then stands alone, for example
		// logException gives the trace with no leading blank line.
		String text = message != null ? message : "";
		if (tr != null) {
			text = text.isEmpty() ? Log.getStackTraceString(tr) : text + "\n" + Log.getStackTraceString(tr);
		}
		for (LogWriter writer : writers.values()) {
			writer.write(path, level, text, false);
		}
	}

	/**
	 * Drops the slash when category is null or empty: ("net","sync") gives "net/sync", and
	 * ("net",null) gives "net".
	 */
	private static String path(String entity, String category) {
		return TextUtils.isEmpty(category) ? entity : entity + "/" + category;
	}

	public static void logError(String entity, String category, String message, Throwable tr) {
		log(Level.ERROR, path(entity, category), message, tr);
	}

	public static void logWarning(String entity, String category, Throwable tr) {
		log(Level.WARN, path(entity, category), null, tr);
	}

	public static void logFault(String entity, String category, String message, Throwable tr) {
		log(Level.ERROR, path(entity, category), message, tr);
	}

	public static void logException(String entity, String category, Throwable tr) {
		log(Level.ERROR, path(entity, category), null, tr);
	}

	/**
	 * Passes neither message nor throwable, so writers receive empty text under this path.
	 */
	public static void logVerbose(String entity, String category) {
		log(Level.VERBOSE, path(entity, category), null, null);
	}

	public static void logDebug(String entity, String category, String message) {
		log(Level.DEBUG, path(entity, category), message, null);
	}

	public static void logInfo(String entity, String category) {
		log(Level.INFO, path(entity, category), null, null);
	}

	/**
	 * Maps to VERBOSE, the same level as logVerbose, but carries a message.
	 */
	public static void logTrace(String entity, String category, String message) {
		log(Level.VERBOSE, path(entity, category), message, null);
	}

	public static void logNotice(String entity, String category) {
		log(Level.INFO, path(entity, category), null, null);
	}

	public static void logAlert(String entity, String category, String message) {
		log(Level.WARN, path(entity, category), message, null);
	}

	public static void logWtf(String entity, String category) {
		log(Level.ERROR, path(entity, category), null, null);
	}

	public static void logEmergency(String entity, String category, String message) {
		log(Level.ERROR, path(entity, category), message, null);
	}

	public static void logCritical(String entity, String category) {
		log(Level.ERROR, path(entity, category), null, null);
	}

	public static void logSevere(String entity, String category, String message) {
		log(Level.ERROR, path(entity, category), message, null);
	}

	/** Records which logger (origin) writes under which identity. */
	public static void registerLogger(String origin, String ident) {
		// Uses origin as the whole path, with no category part.
		log(Level.INFO, origin, "logger " + ident, null);
	}

	public static void logPlatformVersion(String platform, String version, String release) {
		// The parameter shadows the static platform field, so the field is not touched. Values
		// "p", "v", "r" give the text "p v (r)".
		log(Level.INFO, "platform", platform + " " + version + " (" + release + ")", null);
	}
}
