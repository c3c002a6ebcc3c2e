package app.logging;

import app.log.LogDispatcher;
import app.log.LogEvent;

/**
 * Forwards log events to the shared dispatcher.
 */
public class LoggerBridge
{
    /**
     * Passes the event unchanged to the single shared dispatcher.
     */
    public static void logThrough(LogEvent event) {
        LogDispatcher.INSTANCE.dispatch(event);
    }
}
