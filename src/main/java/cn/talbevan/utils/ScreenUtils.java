/*
 * Reads display metrics from the window manager, or from resources when no window manager or
 * display is at hand, and converts dp to pixels with the density.
 */
package cn.talbevan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * Screen size and dp conversion.
 */
public class ScreenUtils {

    /**
     * A new DisplayMetrics is filled on each call. A null context skips the window manager and
     * reads Resources.getSystem().
     */
    private static DisplayMetrics metrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            Resources res = context != null ? context.getResources() : Resources.getSystem();
            dm.setTo(res.getDisplayMetrics());
        }
        return dm;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static float getDensity(Context context) {
        // A null context falls back to the system resources' density.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().density;
    }

    /**
     * dp to px with the application's density.
     */
    public static int dipToPx(float dip) {
        return dipToPx(BaseApplication.getInstance(), dip);
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dip * getDensity(context) + 0.5f);
    }

}
