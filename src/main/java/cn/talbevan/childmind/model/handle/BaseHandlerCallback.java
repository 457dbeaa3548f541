/*
 * Implemented by whatever receives a BaseHandler's messages on its looper thread.
 */
package cn.talbevan.childmind.model.handle;

import android.os.Message;

/**
 * Receives the messages of a BaseHandler.
 */
public interface BaseHandlerCallback {
    void handleMessage(Message msg);
}
