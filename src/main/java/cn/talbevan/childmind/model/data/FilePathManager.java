/*
 * Sets downloadCache once at start to a download folder under the app's external files directory,
 * or under internal storage when that directory is unavailable.
 */
package cn.talbevan.childmind.model.data;

import android.content.Context;

import java.io.File;

import cn.talbevan.utils.LogOut;

/**
 * Where the app keeps its files. BaseApplication sets the folders at start.
 */
public class FilePathManager {

    /** Folder of the downloaded chapters (ends without a separator). */
    public static String downloadCache;

    public static void init(Context context) {
        File base = null;
        try {
            base = context.getExternalFilesDir(null);
        } catch (Exception e) {
            LogOut.err(e);
        }
        // getExternalFilesDir returns null when shared storage is not mounted; the app's private
        // files directory is used instead.
        if (base == null) {
            base = context.getFilesDir();
        }
        File download = new File(base, "download");
        if (!download.exists() && !download.mkdirs()) {
            LogOut.err("cannot create " + download.getAbsolutePath());
        }
        downloadCache = download.getAbsolutePath();
    }
}
