/*
 * Forwards messages to a BaseHandlerCallback without owning it. The handler keeps only a weak
 * reference, so the caller must hold the callback strongly for as long as it wants messages;
 * otherwise they are dropped silently.
 */
package cn.talbevan.childmind.model.handle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that hands each message to its callback. The callback is held weakly, so a pending
 * message does not keep a finished screen alive; once the callback is gone messages are dropped.
 * It runs on the creating thread's looper, or on the main looper when that thread has none.
 */
public class BaseHandler extends Handler {

    private final WeakReference<BaseHandlerCallback> callbackRef;

    public BaseHandler(BaseHandlerCallback callback) {
        // Looper.myLooper() is null on a thread without a looper; the main looper is used instead.
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.callbackRef = new WeakReference<BaseHandlerCallback>(callback);
    }

    public BaseHandler(Looper looper, BaseHandlerCallback callback) {
        super(looper);
        this.callbackRef = new WeakReference<BaseHandlerCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseHandlerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
