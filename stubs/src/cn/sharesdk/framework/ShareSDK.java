/*
 * Stand-in for Mob ShareSDK's entry class cn.sharesdk.framework.ShareSDK. It needs no app key and
 * reaches no service: getPlatform gives the stand-in platforms (QQ, QZone, Wechat, WechatMoments),
 * and the last share any of them made is kept (getLastSharePlatform / getLastShareParams).
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
    private static Context appContext;
    private static String lastPlatform;
    private static Platform.ShareParams lastParams;

    private ShareSDK() {
    }

    public static synchronized void initSDK(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (platforms.isEmpty()) {
            add(new QQ());
            add(new QZone());
            add(new Wechat());
            add(new WechatMoments());
        }
    }

    private static void add(Platform platform) {
        platforms.put(platform.getName(), platform);
    }

    /** The platform of that name (QQ.NAME, QZone.NAME, Wechat.NAME, WechatMoments.NAME), or null. */
    public static synchronized Platform getPlatform(String name) {
        initSDK(null);
        return platforms.get(name);
    }

    public static synchronized Platform getPlatform(Context context, String name) {
        initSDK(context);
        return platforms.get(name);
    }

    static synchronized void recordShare(Platform platform, Platform.ShareParams params) {
        lastPlatform = platform.getName();
        lastParams = params;
    }

    /** Name of the platform of the last share, or null before any share. */
    public static synchronized String getLastSharePlatform() {
        return lastPlatform;
    }

    /** A copy of the parameters of the last share, or null before any share. */
    public static synchronized Platform.ShareParams getLastShareParams() {
        return lastParams == null ? null : new Platform.ShareParams(lastParams.toMap());
    }
}
