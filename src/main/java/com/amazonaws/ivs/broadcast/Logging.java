package com.amazonaws.ivs.broadcast;

import android.util.Log;

/**
 * Simple logger for internal use in the broadcast library.
 */
class Logging {
    /**
     * Log tag.
     */
    static final String TAG = "AmazonIVS";

    /**
     * Verbose logging.
     */
    private static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Starts at ERROR, so only e() logs until setLogLevel lowers it; the Android level constants
     * rise from VERBOSE to ERROR, so a lower level lets more through.
     */
    private static int logLevel = Log.ERROR;

    /**
     * Log debug message.
     * @param msg Message to log.
     */
    static void d(String msg) {
        // Every method uses the same gate: the message goes out if verbose was on at load or if
        // logLevel is at or below this method's level.
        if (VERBOSE || (logLevel <= Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Log error message.
     * @param msg Message to log.
     */
    static void e(String msg) {
        if (VERBOSE || (logLevel <= Log.ERROR)) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Log info message.
     * @param msg Message to log.
     */
    static void i(String msg) {
        if (VERBOSE || (logLevel <= Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Log verbose message.
     * @param msg Message to log.
     */
    static void v(String msg) {
        if (VERBOSE || (logLevel <= Log.VERBOSE)) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Log warning message.
     * @param msg Message to log.
     */
    static void w(String msg) {
        if (VERBOSE || (logLevel <= Log.WARN)) {
            Log.w(TAG, msg);
        }
    }

    /**
     * Log debug message.
     * @param msg Message to log.
     * @param t Throwable.
     */
    static void d(String msg, Throwable t) {
        if (VERBOSE || (logLevel <= Log.DEBUG)) {
            Log.d(TAG, msg, t);
        }
    }

    /**
     * Log error message.
     * @param msg Message to log.
     * @param t Throwable.
     */
    static void e(String msg, Throwable t) {
        if (VERBOSE || (logLevel <= Log.ERROR)) {
            Log.e(TAG, msg, t);
        }
    }

    /**
     * Log info message.
     * @param msg Message to log.
     * @param t Throwable.
     */
    static void i(String msg, Throwable t) {
        if (VERBOSE || (logLevel <= Log.INFO)) {
            Log.i(TAG, msg, t);
        }
    }

    /**
     * Log verbose message.
     * @param msg Message to log.
     * @param t Throwable.
     */
    static void v(String msg, Throwable t) {
        if (VERBOSE || (logLevel <= Log.VERBOSE)) {
            Log.v(TAG, msg, t);
        }
    }

    /**
     * Log warning message.
     * @param msg Message to log.
     * @param t Throwable.
     */
    static void w(String msg, Throwable t) {
        if (VERBOSE || (logLevel <= Log.WARN)) {
            Log.w(TAG, msg, t);
        }
    }

    /**
     * Log warning message.
     * @param t Throwable.
     */
    static void w(Throwable t) {
        // Logs only the throwable, with no message text.
        if (VERBOSE || (logLevel <= Log.WARN)) {
            Log.w(TAG, t);
        }
    }

    /**
     * Check if verbose logging is enabled.
     * @return True for verbose mode.
     */
    static boolean isVerbose() { return VERBOSE; }

    /**
     * Set the current log level.
     * @param level New log level.
     */
    static void setLogLevel(int level) {
        // Takes any int unchecked; a value above ERROR silences all methods unless VERBOSE is set.
        logLevel = level;
    }

    /**
     * Private constructor.
     */
    private Logging() {}
}
