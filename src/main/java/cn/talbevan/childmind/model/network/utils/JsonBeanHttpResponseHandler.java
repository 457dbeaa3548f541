/*
 * Turns a successful envelope's data into a bean of beanClass on the worker thread, then posts
 * onResult to the main thread; a failure is posted as a null bean with a message. Each dispatch
 * call is followed by exactly one onResult.
 */
package cn.talbevan.childmind.model.network.utils;

import org.json.JSONObject;

import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.utils.json.JSONBean;

/**
 * Reads the answer's data into a bean of the given class. onResult runs on the main thread with
 * the bean and a null message on success, or a null bean and a message on failure.
 */
public abstract class JsonBeanHttpResponseHandler extends HttpResponseHandler {

    private final Class<? extends JSONBean> beanClass;

    public JsonBeanHttpResponseHandler(Class<? extends JSONBean> beanClass) {
        this.beanClass = beanClass;
    }

    public Class<? extends JSONBean> getBeanClass() {
        return beanClass;
    }

    public abstract void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg);

    @Override
    public void dispatchSuccess(final ResultJBean result, JSONObject data, String cacheKey) {
        // With no class, or when JSONBean.getJSONBean gives null, the success becomes a failure
        // that carries the envelope.
        final JSONBean bean = beanClass == null ? null : JSONBean.getJSONBean(data, beanClass);
        if (bean == null) {
            dispatchFailure(result, "数据解析失败", null);
            return;
        }
        // The bean records which stored answer it came from.
        bean.cacheKey = cacheKey;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onResult(JsonBeanHttpResponseHandler.this, bean, result, null);
            }
        });
    }

    @Override
    public void dispatchFailure(final ResultJBean result, String msg, Throwable error) {
        // A null message is replaced by a fixed default, so onResult's msg is non-null on every
        // failure.
        final String message = msg != null ? msg : "请求失败";
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onResult(JsonBeanHttpResponseHandler.this, null, result, message);
            }
        });
    }
}
