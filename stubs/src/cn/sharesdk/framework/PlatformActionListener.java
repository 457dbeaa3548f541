/*
 * Stand-in for Mob ShareSDK's cn.sharesdk.framework.PlatformActionListener: how a platform answers
 * an action (here: a share) - done, failed or cancelled.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable error);

    void onCancel(Platform platform, int action);
}
