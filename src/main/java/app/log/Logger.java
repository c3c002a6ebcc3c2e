package app.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
	public static void debug(String msg) {
		debug(msg, null);
	}

	/**
	 * Messages longer than 1024 characters are split recursively: the first 1000 characters plus "
	 * >>", then "<< " plus the rest. For example, 2100 characters give pieces of 1000 and 1100,
	 * and the second piece is split again.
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
	 * Returns the first stack frame outside Logger, so the tag names the calling class.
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
	 * Returns null when no caller frame or class name is found, and that null becomes the log tag.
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
}
