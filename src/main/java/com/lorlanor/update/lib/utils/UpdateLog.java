/*
 * Writes the updater's messages to Logcat at debug level under the tag "Updater", through one
 * shared instance.
 */
package com.lorlanor.update.lib.utils;

import android.util.Log;

/**
 * The updater's log.
 */
public class UpdateLog {
    private static final UpdateLog instance = new UpdateLog();

    public static UpdateLog getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("Updater", message);
    }
}
