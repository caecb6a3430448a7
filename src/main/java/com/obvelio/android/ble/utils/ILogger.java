package com.obvelio.android.ble.utils;

/**
 * Logging sink with two forms, a message id with arguments or a ready string, both using
 * android.util.Log priority levels.
 */
public interface ILogger {

    /**
     * Log a request with the given log level.
     *
     * @param priority the log level. See {@link android.util.Log} for constants.
     * @param messageId an Ids identifying the request.
     * @param args arguments to be put into the log message.
     */
    void log(int priority, int messageId, Object... args);

    /**
     * Logs a given string message from the library.
     * @param priority Log level. See {@link android.util.Log} for constants.
     * @param message Message to be logged.
     */
    void log(final int priority, final String message);
    /**
     * Minimum logging level.
     * @return minimum Log level.
     */
    int getMinLogPriority();
}
