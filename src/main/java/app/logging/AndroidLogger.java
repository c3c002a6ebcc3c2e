/*
 * Connects the shared Logger to Android's logcat and offers static shortcuts into it. Loading the
 * class runs setUpLogcatLogger, which registers a writer under ANDROID_LOGCAT_LOGGER and reports
 * the platform as Android plus the SDK level. The writer passes messages to logcat only while
 * enabled is true, mapping INFO, WARN, ERROR and VERBOSE to the matching Log calls. Apart from
 * getInstance, each remaining static method forwards its arguments unchanged to the Logger method
 * of the same name.
 */
package app.logging;

import android.os.Build;
import android.util.Log;

import app.log.LogWriter;
import app.log.Logger;

/**
 * Writes logger output to logcat while enabled.
 */
public class AndroidLogger {

    public enum LogLevel {
        ERROR,
        WARN,
        INFO,
        VERBOSE,
    }

    /**
     * The writer reads this on every write, and while it is false it drops every message.
     */
    private static boolean enabled = false;

    /**
     * instance is initialised before the static block below, since static initialisers run in text
     * order.
     */
    private static final AndroidLogger instance = new AndroidLogger();

    public static AndroidLogger getInstance() {
        return instance;
    }

    static {
        // Runs once when the class is first initialised, so calling getInstance or any log method
        // is enough to install the writer.
        setUpLogcatLogger();
    }

    public static void setUpLogcatLogger() {
        Logger.addWriter("ANDROID_LOGCAT_LOGGER", new LogWriter() {

            @Override
            public void write(String path, Logger.Level level, String message, boolean x1)
            {
                 // The check is made per message, so a change to enabled takes effect on the next
                 // write without registering again.
                 if (enabled) {
                     // A level outside these four cases matches no branch and writes nothing, and
                     // path becomes the logcat tag.
                     switch(level) {
                         case INFO:    Log.i(path, message);
                            break;
                         case WARN:    Log.w(path, message);
                            break;
                         case ERROR:   Log.e(path, message);
                            break;
                         case VERBOSE: Log.v(path, message);
                            break;
                    }
                }
            }
        });
        // SDK_INT is the device's API level, so a device at level 21 reports Android 21.
        Logger.setPlatform("Android " + Build.VERSION.SDK_INT);
    }

    public static void logError( String entity, String category, String message, Throwable aThrowable) {
        Logger.logError( entity, category, message, aThrowable);
    }

    public static void logWarning( String entity, String category, Throwable aThrowable) {
        Logger.logWarning( entity, category, aThrowable);
    }

    public static void logFault( String entity, String category, String message, Throwable aThrowable) {
        Logger.logFault( entity, category, message, aThrowable);
    }

    public static void logException( String entity, String category, Throwable aThrowable) {
        Logger.logException( entity, category, aThrowable);
    }

    public static void logVerbose( String entity, String category) {
        Logger.logVerbose( entity, category);
    }

    public static void logDebug( String entity, String category, String message) {
        Logger.logDebug( entity, category, message);
    }

    public static void logInfo( String entity, String category) {
        Logger.logInfo( entity, category);
    }

    public static void logTrace( String entity, String category, String message) {
        Logger.logTrace( entity, category, message);
    }

    public static void logNotice( String entity, String category) {
        Logger.logNotice( entity, category);
    }

    public static void logAlert( String entity, String category, String message) {
        Logger.logAlert( entity, category, message);
    }

    public static void logWtf( String entity, String category) {
        Logger.logWtf( entity, category);
    }

    public static void logEmergency( String entity, String category, String message) {
        Logger.logEmergency( entity, category, message);
    }

    public static void logCritical( String entity, String category) {
        Logger.logCritical( entity, category);
    }

    public static void logSevere( String entity, String category, String message) {
        Logger.logSevere( entity, category, message);
    }

    public static void registerLogger( String origin, String ident) {
        Logger.registerLogger( origin, ident);
    }

    public static void logPlatformVersion(String platform, String version, String release) {
        Logger.logPlatformVersion(platform, version, release);
    }
}
