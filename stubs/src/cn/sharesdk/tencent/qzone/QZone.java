/*
 * Stand-in for Mob ShareSDK's platform cn.sharesdk.tencent.qzone.QZone. It reaches no service: sharing is the
 * stand-in Platform's (recorded, then answered through the listener).
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }
}
