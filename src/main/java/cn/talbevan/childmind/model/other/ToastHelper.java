package cn.talbevan.childmind.model.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.utils.StringUtils;

/**
 * Short toasts from anywhere: a call off the main thread is handed over to it. A new toast replaces
 * the one still showing.
 */
public class ToastHelper {

    private static Toast current;
    private static Handler mainHandler;

    public static void show(final String text) {
        if (StringUtils.isEmpty(text)) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text);
        } else {
            synchronized (ToastHelper.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNow(text);
                }
            });
        }
    }

    /**
     * A network failure: the given text, or the app's network error text when it is null.
     */
    public static void showNetworkError(String text) {
        if (StringUtils.isEmpty(text)) {
            Context context = BaseApplication.getInstance();
            text = context != null ? context.getString(R.string.network_error) : null;
        }
        show(text);
    }

    private static void showNow(String text) {
        Context context = BaseApplication.getInstance();
        if (context == null) return;
        if (current != null) {
            current.cancel();
        }
        current = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        current.show();
    }
}
