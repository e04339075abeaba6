package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes the program's log lines through log4j; the configuration is log4j2.xml.
 */
public class LogHelper {

    private static final Logger logger = Logger.getLogger(LogHelper.class);

    public static void Log(Level level, String message) {
        logger.log(level, message);
    }

    /**
     * Logs the throwable's message with its stack trace.
     */
    public static void Log(Level level, Throwable throwable) {
        logger.log(level, throwable.getMessage(), throwable);
    }
}
