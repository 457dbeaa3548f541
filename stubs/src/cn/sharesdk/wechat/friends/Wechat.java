/*
 * Stand-in for Mob ShareSDK's platform cn.sharesdk.wechat.friends.Wechat. It reaches no service: sharing is the
 * stand-in Platform's (recorded, then answered through the listener).
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }
}
