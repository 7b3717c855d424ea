/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README.
 */
package com.getcapacitor;

import android.util.Log;

/**
 * Logs under the bare tag and always, unlike Capacitor's Logger, which prefixes the tag with
 * Capacitor/ and follows the app's logging setting.
 */
public class Logger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
