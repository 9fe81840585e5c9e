/*
 * Static logger for the SDK that writes to logcat under one tag and drops any message below a
 * shared minimum level, which is ERROR by default. When a throwable is given, its stack trace is
 * appended to the message on a new line.
 */
package com.dorvivia.sdk.internal;

import android.util.Log;

public class InternalLogger {
    public static final String TAG = "Dorvivia-0.5.0";

    /**
     * volatile so that a level set on one thread is seen at once by threads that log; the Log
     * constants rise from VERBOSE to ASSERT.
     */
    private static volatile int minLogLevel = Log.ERROR;

    public static void i(String message) {
        log(Log.INFO, message, null);
    }

    public static void d(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void w(String message) {
        log(Log.WARN, message, null);
    }

    public static void w(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void e(Throwable throwable, String message) {
        log(Log.ERROR, message, throwable);
    }

    public static void e(String message) {
        log(Log.ERROR, message, null);
    }

    private static void log(int logLevel, String message, Throwable throwable) {
        if (logLevel >= minLogLevel) {
            if (throwable != null) {
                Log.println(logLevel, TAG, message + "\n" + Log.getStackTraceString(throwable));
            } else {
                Log.println(logLevel, TAG, message);
            }
        }
    }

    public static void setMinLogLevel(int minLogLevel) {
        InternalLogger.minLogLevel = minLogLevel;
    }
}
