/*
 * Runs one chapter download on its own thread through DownloadTask's stages. onPreExecute marks
 * the item as downloading. doInBackground gets the resource if needed and streams it into the temp
 * file. onProgressUpdate saves the size, and onFinished picks the final state. The main thread
 * stops the task through cancel, which sets volatile fields the worker reads. When the thread
 * ends, run always posts onTaskEnded back to the main thread, so ChapterDownloader can start the
 * next task.
 */
package cn.talbevan.childmind.download.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.data.ContentDataProvider;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;
import cn.talbevan.childmind.model.other.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one chapter's file. It fetches the chapter's resource (download URL and file size)
 * through the handler, then GETs the download URL into "<file>.tmp" beside the item's file
 * (continuing a partial file with a Range request), and renames it when complete. The file is
 * kept as the server sends it (the players skip its 2298-byte head).
 * <p>
 * States written: 4 while downloading (progress at most once a second), 1 when done, 3 when it
 * failed; when cancelled it writes the state ChapterDownloader asked for (2 paused, 0 waiting)
 * unless the item was deleted.
 */
public class FileDownloadTask extends DownloadTask {

	private static final String TAG = "FileDownloadTask";

	/** Result of doInBackground when cancelled or failed; a finished download gives its size. */
	private static final long RESULT_CANCELLED = -1;
	/**
	 * Both negative results reach onFinished the same way, and it chooses between cancel and
	 * failure by the cancelled and failed flags, not by this value.
	 */
	private static final long RESULT_FAILED = -2;

	/** The state written when the task ends by cancel (0 waiting or 2 paused). */
	private volatile int cancelState = DownloadItem.STATE_PAUSED;
	/** Set when the item is deleted: nothing more is written. */
	private volatile boolean deleted = false;

	/**
	 * Bound to the main looper, so onTaskEnded and the failure toast run on the main thread even
	 * when posted from the worker.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public FileDownloadTask(Context context, DownloadSerial serial, DownloadItem download, String saveDir) {
		super(context, serial, download, saveDir);
		// A path is set only when the item has none, so an item loaded again keeps its path and
		// its partial ".tmp" file can be resumed.
		if (item.getFilePath() == null) {
			item.setFilePath(getSaveFile(saveDir, contentId).getAbsolutePath());
		}
	}

	/**
	 * The file a chapter is saved to under the given directory.
	 */
	public static File getSaveFile(String saveDir, String contentId) {
		// Example: "a/b:1" becomes "a_b_1.dat", and a null id gives "unknown.dat".
		String name = contentId == null ? "unknown" : contentId.replaceAll("[^A-Za-z0-9_.-]", "_");
		return new File(saveDir, name + ".dat");
	}

	public String getContentId() {
		return contentId;
	}

	DownloadItem getItem() {
		return item;
	}

	/**
	 * Stops the download; the thread then writes newState (unless deleted). The in-memory item
	 * takes the state at once, so a resource detail that arrives later saves it unchanged.
	 * Called on the main thread.
	 */
	void cancel(int newState, boolean delete) {
		// cancelState and deleted are written before cancelled, so once the thread sees cancelled
		// it also finds the state it should write.
		cancelState = newState;
		deleted = delete;
		item.setState(newState);
		cancelled = true;
		// The interrupt wakes a wait that throws InterruptedException, and the task then ends
		// through the cancel branch of doInBackground.
		interrupt();
	}

	@Override
	public void run() {
		try {
			// The finally block posts onTaskEnded even when super.run throws.
			super.run();
		} finally {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ChapterDownloader.onTaskEnded(FileDownloadTask.this);
				}
			});
		}
	}

	@Override
	public void onStateChanged(int state) {
		this.state = state;
		// After a cancel the item keeps the state cancel gave it, so later saves don't write
		// "downloading" back over it.
		if (!cancelled) {
			item.setState(state);
		}
	}

	@Override
	protected void onPreExecute() {
		// A task cancelled before it starts writes nothing here, and onFinished then records the
		// cancel state.
		if (cancelled) {
			return;
		}
		onStateChanged(DownloadItem.STATE_DOWNLOADING);
		updateStatus(DownloadItem.STATE_DOWNLOADING, item.getDownloadSize());
	}

	@Override
	protected Long doInBackground(Void... params) {
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		try {
			if (cancelled) {
				return RESULT_CANCELLED;
			}
			// The resource is fetched when the size or the URL is missing. If the wait fails, the
			// failed flag decides whether this counts as a failure or a cancel.
			if (resource.filesize == 0 || TextUtils.isEmpty(getDownloadUrl())) {
				requestFetch();
				if (!waitForResource()) {
					return failed ? RESULT_FAILED : RESULT_CANCELLED;
				}
			}
			String url = getDownloadUrl();
			if (TextUtils.isEmpty(url)) {
				return RESULT_FAILED;
			}

			File target = new File(item.getFilePath());
			File tmp = new File(item.getFilePath() + ".tmp");
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			// Resume check: a 500-byte temp file against a 400-byte size is deleted and restarted
			// from zero, while 300 bytes of 1000 sends "Range: bytes=300-".
			long have = tmp.exists() ? tmp.length() : 0;
			if (resource.filesize > 0 && have > resource.filesize) {
				tmp.delete();
				have = 0;
			}

			connection = openConnection(url);
			if (have > 0) {
				connection.addRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			// A server that ignores Range answers 200 with the whole file, so the count restarts
			// at zero and the temp file is overwritten instead of appended to.
			boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
			if (!append) {
				have = 0;
			}
			long length = connection.getContentLength();
			// Example: 300 bytes already held plus a Content-Length of 700 gives a total of 1000;
			// a length of -1 falls back to the resource's size.
			long total = length >= 0 ? have + length : resource.filesize;

			in = connection.getInputStream();
			out = new FileOutputStream(tmp, append);
			byte[] buffer = new byte[16 * 1024];
			int read;
			publishProgress((int) have, (int) total);
			while ((read = in.read(buffer)) != -1) {
				// The flag is checked on every 16 KB chunk, so a cancel stops the download within
				// one read.
				if (cancelled) {
					return RESULT_CANCELLED;
				}
				out.write(buffer, 0, read);
				have += read;
				publishProgress((int) have, (int) total);
			}
			// The stream is closed before the rename, and set to null so the finally block does
			// not close it a second time.
			out.close();
			out = null;
			if (cancelled) {
				return RESULT_CANCELLED;
			}
			// A total of 0 skips this check, so a download with no known size is accepted at
			// whatever length arrived.
			if (total > 0 && have < total) {
				throw new IOException("incomplete: " + have + "/" + total);
			}
			// The old file is removed first, since File.renameTo can fail when the target already
			// exists.
			if (target.exists()) {
				target.delete();
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot rename " + tmp);
			}
			return have;
		} catch (InterruptedException e) {
			return cancelled ? RESULT_CANCELLED : RESULT_FAILED;
		} catch (Exception e) {
			Log.w(TAG, "download " + contentId + " failed: " + e);
			return cancelled ? RESULT_CANCELLED : RESULT_FAILED;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * progress[0]: bytes held, progress[1]: bytes expected.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		item.setDownloadSize(progress[0]);
		updateStatus(DownloadItem.STATE_DOWNLOADING, progress[0]);
	}

	@Override
	protected void onFinished(Long result) {
		// A deleted item gets no state write at all; only its files are removed.
		if (deleted) {
			// A write that raced the deletion may have made the files again.
			new File(item.getFilePath() + ".tmp").delete();
			new File(item.getFilePath()).delete();
			return;
		}
		// Any non-negative result counts as done, a zero-byte file included.
		if (result != null && result >= 0) {
			onStateChanged(DownloadItem.STATE_DONE);
			item.setDownloadSize(result);
			updateStatus(DownloadItem.STATE_DONE, result);
		} else if (cancelled && !failed) {
			onStateChanged(cancelState);
			updateStatus(cancelState, item.getDownloadSize());
		} else {
			onStateChanged(DownloadItem.STATE_FAILED);
			updateStatus(DownloadItem.STATE_FAILED, item.getDownloadSize());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.show("缓存失败：" + getLabel());
				}
			});
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public String getLabel() {
		String title = resource != null ? resource.getTitle() : null;
		return title != null ? title : contentId;
	}

	/**
	 * Runs on the handler's (main) thread. A missing resource goes back as an empty reply
	 * (2014080024 with no detail), which DownloadTask refetches up to 5 times before it marks the
	 * task failed; the last one also shows the fetch-error toast (2014080025).
	 */
	@Override
	protected void fetchResourceDetail() {
		if (cancelled) {
			return;
		}
		// The serial's type is used when it is non-zero; otherwise the item's own type and serial
		// id are used.
		int serialType = serial != null && serial.getSerialType() != 0 ? serial.getSerialType() : item.getType();
		String serialId = serial != null ? serial.getSerialId() : item.getSerialId();
		ContentDataProvider.getResourceURL(serialId, contentId, serialType, new ContentDataProvider.ResourceListener() {
			@Override
			public void onResult(ResourceDetail resourceDetail, String error) {
				if (cancelled) {
					return;
				}
				// retryCount comes from DownloadTask. Once it reaches 5, the error message is sent
				// before the empty reply.
				if (resourceDetail == null && retryCount >= 5) {
					handler.sendEmptyMessage(2014080025);
				}
				handler.sendMessage(handler.obtainMessage(2014080024, resourceDetail));
			}
		});
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
