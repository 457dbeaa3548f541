/*
 * Holds the screen size in portrait pixels and tells whether the device maker is Meizu; init must
 * run before the sizes are read, and they stay 0 until it does.
 */
package cn.talbevan.childmind.model.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The device: its maker and its screen size in pixels, portrait (SCREENWIDTH is the short side).
 * BaseApplication fills the sizes at start.
 */
public class DeviceInfo {
    public static int SCREENWIDTH;
    public static int SCREENHEIGHT;

    public static void init(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager or a default display, the resources' metrics are used instead.
        if (wm != null && wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            dm.setTo(context.getResources().getDisplayMetrics());
        }
        // min and max make the result independent of the orientation at start: a 1920x1080 reading
        // gives SCREENWIDTH 1080 and SCREENHEIGHT 1920.
        SCREENWIDTH = Math.min(dm.widthPixels, dm.heightPixels);
        SCREENHEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isMeizu() {
        String maker = Build.MANUFACTURER;
        // The match ignores case and looks for a substring, so "MEIZU" and "Meizu" both count.
        return maker != null && maker.toLowerCase().contains("meizu");
    }
}
