/*
 * Defines the two callbacks ContentHttpHelper calls on its worker thread, plus a helper that moves
 * work onto the main thread. Subclasses decide how results are parsed and delivered;
 * runOnMainThread shares one Handler bound to the main looper.
 */
package cn.talbevan.childmind.model.network.utils;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import cn.talbevan.childmind.model.network.config.ResultJBean;

/**
 * Common base of JsonBeanHttpResponseHandler and JsonObjectResponseHandler, so that
 * ContentHttpHelper takes either. ContentHttpHelper calls dispatchSuccess / dispatchFailure on
 * its worker thread; the subclasses hand the result to their callbacks on the main thread.
 */
public abstract class HttpResponseHandler {

    private static Handler mainHandler;

    /**
     * Called on a worker thread with the envelope of a successful answer (code 0) and its data
     * object (never null). cacheKey names the stored answer.
     */
    public abstract void dispatchSuccess(ResultJBean result, JSONObject data, String cacheKey);

    /**
     * Called on a worker thread when the request failed: result is the envelope when the server
     * answered with an error code, else null; msg is the message to show.
     */
    public abstract void dispatchFailure(ResultJBean result, String msg, Throwable error);

    protected static void runOnMainThread(Runnable runnable) {
        // The Handler is created on first use under the class lock, so concurrent workers create
        // only one.
        synchronized (HttpResponseHandler.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        // The runnable runs later on the main thread; posts from one worker run in the order they
        // were posted.
        mainHandler.post(runnable);
    }
}
