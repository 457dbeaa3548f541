/*
 * Stand-in for Baidu's auto-update SDK entry com.baidu.autoupdatesdk.BDAutoUpdateSDK. The real SDK
 * asks Baidu's store for a newer build and shows its own dialog; this stand-in checks nothing,
 * finds no update and calls the callback back on the main thread, as the SDK does when it is done.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {

    private BDAutoUpdateSDK() {
    }

    public static void asUpdateAction(Context context, final UICheckUpdateCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckComplete();
            }
        });
    }
}
