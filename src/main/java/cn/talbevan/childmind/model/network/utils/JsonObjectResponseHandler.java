package cn.talbevan.childmind.model.network.utils;

import org.json.JSONObject;

import cn.talbevan.childmind.model.network.config.ResultJBean;

/**
 * Hands the answer's data object as it is to onSuccess, or the failure to onFailure; both on the
 * main thread.
 */
public abstract class JsonObjectResponseHandler extends HttpResponseHandler {

    public abstract void onSuccess(JSONObject response);

    public abstract void onFailure(Throwable e);

    @Override
    public void dispatchSuccess(ResultJBean result, final JSONObject data, String cacheKey) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
            }
        });
    }

    @Override
    public void dispatchFailure(ResultJBean result, String msg, Throwable error) {
        final Throwable failure = error != null ? error : new Exception(msg != null ? msg : "请求失败");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onFailure(failure);
            }
        });
    }
}
