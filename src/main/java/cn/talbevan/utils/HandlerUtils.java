/*
 * Sends an empty message with the given what code, and does nothing when the handler is null.
 */
package cn.talbevan.utils;

import android.os.Handler;

/**
 * Message sending that tolerates a missing handler.
 */
public class HandlerUtils {
    public static void sendMessage(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

}
