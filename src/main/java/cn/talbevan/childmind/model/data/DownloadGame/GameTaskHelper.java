/*
 * Runs GameTask downloads on one shared worker thread. startDownloadGameTask queues a job, and
 * download walks the task's items, calling fetch for each one not yet cached. Results come back
 * through notifyProgress and notifyComplete, which post to the main looper. Tasks run one at a
 * time in the order they were started. A task stops at its first failing item, and the message
 * download returns (null on success) sets onComplete's success flag.
 */
package cn.talbevan.childmind.model.data.DownloadGame;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.talbevan.utils.LogOut;

/**
 * Downloads the items of GameTasks one after the other on a background thread. Items already in
 * the task's cache are not fetched again. Progress and completion reach the listener on the main
 * thread.
 */
public class GameTaskHelper {
    /**
     * Limits in milliseconds; a stalled server fails that item instead of holding the shared
     * worker, and every task queued behind it, indefinitely.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    // One thread: a prefetch and the later load of the same task never write the same file at once.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void startDownloadGameTask(final GameTask gameTask, final GameTaskListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String msg = download(gameTask, listener);
                notifyComplete(gameTask, listener, msg);
            }
        });
    }

    private static String download(GameTask gameTask, GameTaskListener listener) {
        List<GameTaskItem> items = gameTask.getItems();
        File dir = gameTask.getTaskDir();
        if (!dir.isDirectory() && !dir.mkdirs())
            return "无法创建缓存目录";
        for (int i = 0; i < items.size(); i++) {
            String url = items.get(i).getUrl();
            // Cached items skip the network but still count toward progress, so a fully cached
            // task climbs to 100 at once.
            if (!gameTask.isDownloaded(url)) {
                try {
                    fetch(url, gameTask.getLocalFile(url));
                } catch (Exception e) {
                    LogOut.err(e);
                    return "下载失败: " + url;
                }
            }
            // Percent of items handled, by integer division: with 3 items this posts 33, 66, 100.
            // An empty list posts nothing and completes as a success.
            notifyProgress(gameTask, listener, (i + 1) * 100 / items.size());
        }
        return null;
    }

    private static void fetch(String address, File target) throws Exception {
        // The body goes to a .tmp file beside the target and is renamed only once complete, so the
        // target name never holds a partial download.
        File temp = new File(target.getPath() + ".tmp");
        URLConnection connection = new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        InputStream in = null;
        OutputStream out = null;
        try {
            // Only HTTP connections have a status; any code other than 200 fails the item before a
            // byte is written.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new java.io.IOException("HTTP " + code + " for " + address);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Closed before the rename so every byte is on disk; nulling out keeps the finally
            // block from closing it again.
            out.close();
            out = null;
            // The file appears under its own name only when complete.
            if (!temp.renameTo(target))
                throw new java.io.IOException("cannot move " + temp + " to " + target);
        } finally {
            if (in != null)
                try { in.close(); } catch (Exception ignored) {}
            if (out != null)
                try { out.close(); } catch (Exception ignored) {}
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
            // After a successful rename the temp name is gone; after a failure this removes the
            // partial file.
            temp.delete();
        }
    }

    private static void notifyProgress(final GameTask gameTask, final GameTaskListener listener, final int progress) {
        // Without a listener the download still fills the cache; only the callbacks are skipped.
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(gameTask, progress);
            }
        });
    }

    private static void notifyComplete(final GameTask gameTask, final GameTaskListener listener, final String msg) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(gameTask, msg == null, msg);
            }
        });
    }
}
