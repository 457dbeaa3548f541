/*
 * Stand-in for Mob ShareSDK's platform cn.sharesdk.wechat.moments.WechatMoments. It reaches no service: sharing is the
 * stand-in Platform's (recorded, then answered through the listener).
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }
}
