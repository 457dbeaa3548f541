/*
 * A single static check of whether an activity can still be used.
 */
package cn.talbevan.childmind.base.controller;

import android.app.Activity;
import android.os.Build;

/**
 * Activity state checks.
 */
public class ActivityHelper {
    /**
     * True while the activity can still show things: it exists, is not finishing and not destroyed.
     */
    public static boolean checkActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17, so older releases check only for null and
        // finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return false;
        }
        return true;
    }
}
