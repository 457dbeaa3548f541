/*
 * Writes debug and error lines to the Android log under one fixed tag, printing a null message as
 * the text "null".
 */
package cn.talbevan.utils;

import android.util.Log;

/**
 * The app's log output, under one tag.
 */
public class LogOut {
    public static final String TAG = "childmind";

    public static void out(String msg) {
        Log.d(TAG, msg == null ? "null" : msg);
    }

    public static void err(String msg) {
        Log.e(TAG, msg == null ? "null" : msg);
    }

    public static void err(Throwable e) {
        if (e == null) return;
        // The throwable is passed along so its stack trace is logged, and String.valueOf prints a
        // missing message as "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
