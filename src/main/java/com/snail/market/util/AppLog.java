/*
 * Sends debug and info messages to Android's Log under the single tag market.
 */
package com.snail.market.util;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class AppLog {
    private static final String TAG = "market";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
