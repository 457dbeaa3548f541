/*
 * Stand-in for Baidu's auto-update SDK callback com.baidu.autoupdatesdk.UICheckUpdateCallback,
 * told when the SDK's update check (with its own UI) has finished.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {

    void onCheckComplete();
}
