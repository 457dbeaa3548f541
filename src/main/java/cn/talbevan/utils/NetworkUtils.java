/*
 * Looks up the active network through the application context on every call, and reports whether
 * it is connected and whether it is mobile data. A missing context, a missing service or a refused
 * permission all count as no network.
 */
package cn.talbevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * The current connection, read from ConnectivityManager.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        Context context = BaseApplication.getInstance();
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        try {
            return cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            LogOut.err(e);
            return null;
        }
    }

    /**
     * True while a connection is up.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the connection in use is mobile data.
     */
    public static boolean isMobileNet() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

}
