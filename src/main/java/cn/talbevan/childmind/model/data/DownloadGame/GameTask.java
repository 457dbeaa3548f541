/*
 * Maps each remote address of a level or card to one file in a per-task cache folder. getTaskDir
 * builds the folder from the task id, and fileName turns an address into a fixed name. The lookups
 * isDownloaded, getLocalPic and getLocalAudioUri all go through getLocalFile.
 */
package cn.talbevan.childmind.model.data.DownloadGame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.utils.LogOut;

/**
 * The pictures and sounds of one game level (or baike card), kept in the cache folder of the
 * task id. Files are found again by their original address.
 */
public class GameTask {
    private static final String CACHE_FOLDER = "game";

    private final String taskId;
    private final List<GameTaskItem> items = new ArrayList<GameTaskItem>();

    public GameTask(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /** Items without an address are left out. */
    public void addTaskItem(GameTaskItem item) {
        if (item == null || item.getUrl() == null || item.getUrl().length() == 0)
            return;
        // Duplicate addresses are dropped, so each file appears once in the list.
        for (GameTaskItem added : items) {
            if (added.getUrl().equals(item.getUrl()))
                return;
        }
        items.add(item);
    }

    public List<GameTaskItem> getItems() {
        return items;
    }

    public File getTaskDir() {
        // Characters other than letters, digits, _, . and - become _, so the id "card/12" gives
        // the folder "card_12".
        return new File(new File(BaseApplication.getInstance().getCacheDir(), CACHE_FOLDER),
                taskId.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    /** The cache file of an address (present only once its download has finished). */
    public File getLocalFile(String url) {
        return new File(getTaskDir(), fileName(url));
    }

    public boolean isDownloaded(String url) {
        // isFile is false for a missing path or a folder, and a null address never counts as
        // downloaded.
        return url != null && getLocalFile(url).isFile();
    }

    /** The downloaded picture, decoded; null when it is not in the cache. */
    public Bitmap getLocalPic(String url) {
        if (!isDownloaded(url))
            return null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(getLocalFile(url)));
            // decodeStream returns null when the bytes are not a picture, so callers get null in
            // that case too.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogOut.err(e);
            return null;
        } finally {
            if (in != null)
                try { in.close(); } catch (Exception ignored) {}
        }
    }

    /** The downloaded sound as a file Uri; null when it is not in the cache. */
    public Uri getLocalAudioUri(String url) {
        if (!isDownloaded(url))
            return null;
        return Uri.fromFile(getLocalFile(url));
    }

    private static String fileName(String url) {
        String ext = "";
        // Uri path segments exclude the query, so "/pics/a.png?x=1" yields "a.png" and the
        // extension ".png".
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null && path.lastIndexOf('.') >= 0) {
            ext = path.substring(path.lastIndexOf('.'));
            // Only a dot followed by 1 to 5 letters or digits is kept; anything else leaves the
            // name without an extension.
            if (!ext.matches("\\.[A-Za-z0-9]{1,5}"))
                ext = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(url.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString() + ext;
        } catch (Exception e) {
            // A fallback name from the string hash, still fixed for a given address.
            return Integer.toHexString(url.hashCode()) + ext;
        }
    }
}
