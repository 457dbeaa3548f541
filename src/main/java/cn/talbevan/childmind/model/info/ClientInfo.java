/*
 * Builds the identity the client sends with every request. getUA composes the User-Agent once from
 * the app's version name, the Android release, the device model and the build channel, then
 * returns that same string for the rest of the process. getVersionName reads the installed
 * package's version.
 */
package cn.talbevan.childmind.model.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * This client as the server sees it.
 */
public class ClientInfo {

    private static String userAgent;

    /**
     * The HTTP User-Agent: "ChildMind/&lt;version&gt; (Android &lt;release&gt;; &lt;model&gt;; &lt;channel&gt;)".
     */
    public static String getUA() {
        // Built on the first call and then kept, so the version read here stays fixed until the
        // process restarts.
        if (userAgent == null) {
            userAgent = "ChildMind/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; "
                    + Build.MODEL + "; " + BuildInfo.CHANNEL + ")";
        }
        return userAgent;
    }

    /**
     * Returns "1.0" when there is no application object yet, when the package lookup throws, or
     * when the package has no version name.
     */
    public static String getVersionName() {
        Context context = BaseApplication.getInstance();
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info.versionName != null) {
                    return info.versionName;
                }
            } catch (Exception ignored) {
            }
        }
        return "1.0";
    }
}
