/*
 * Stand-in for Mob ShareSDK's platform cn.sharesdk.tencent.qq.QQ. It reaches no service: sharing is the
 * stand-in Platform's (recorded, then answered through the listener).
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }
}
