/*
 * Wraps Gradle's logger for one class and passes error and info messages straight through to it.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Logs through Gradle's own logging.
 */
public class Logger {

    private final org.gradle.api.logging.Logger logger;

    /**
     * Private, so instances come only from newLogger.
     */
    private Logger(Class<?> type) {
        logger = Logging.getLogger(type);
    }

    public static Logger newLogger(Class<?> type) {
        return new Logger(type);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}
