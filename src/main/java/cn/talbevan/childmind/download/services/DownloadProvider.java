/*
 * Keeps the download rows in FinalDb in step with what the tasks report, and tells observers about
 * each change. A UriMatcher sorts requests into four paths. update writes the known columns to
 * each row named by a selection argument and then notifies the request URI. delete removes rows
 * and always announces deleteUri. insert only announces setUri, and query reads rows back into a
 * MatrixCursor. A single static lock puts every row read and write in sequence.
 */
package cn.talbevan.childmind.download.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;

/**
 * The provider at content://cn.talbevan.childmind.download. It applies the download tasks' state
 * and progress writes to the DownloadItem rows FinalDb keeps, and announces every change under
 * its own URI, which ChapterDownloader observes.
 * <p>
 * DownloadTask.updateStatus passes the selection "contentId=" with the content id as its one
 * argument: the row is found by that argument (the selection text itself is not run as SQL).
 * Known columns: status, download_size, updateTime.
 */
public class DownloadProvider extends ContentProvider {

	public static final String AUTHORITY = "cn.talbevan.childmind.download";

	/**
	 * Codes that UriMatcher returns for the four paths; any other URI gives NO_MATCH.
	 */
	private static final int PROCESS = 1;
	private static final int STATUS = 2;
	private static final int DELETE = 3;
	private static final int SET = 4;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "downloadProcess", PROCESS);
		matcher.addURI(AUTHORITY, "downloadStatus", STATUS);
		matcher.addURI(AUTHORITY, "delete", DELETE);
		matcher.addURI(AUTHORITY, "set", SET);
	}

	/** Row writes from the task threads and the main thread go one at a time. */
	private static final Object lock = new Object();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the process, status and set paths accept writes; delete and unknown URIs change
		// nothing and return 0.
		int match = matcher.match(uri);
		if (match != PROCESS && match != STATUS && match != SET) {
			return 0;
		}
		// With no ids, or nothing to write, there is no row to touch, so the call returns 0 and
		// sends no notification.
		if (selectionArgs == null || values == null) {
			return 0;
		}
		int count = 0;
		// The whole read, modify and save happens under the lock, so two writers can't each load
		// the same row and have one save overwrite the other's change.
		synchronized (lock) {
			for (String contentId : selectionArgs) {
				if (contentId == null) {
					continue;
				}
				// Each argument is used directly as the row id; ids with no row are skipped and
				// are not counted.
				DownloadItem item = FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
				if (item == null) {
					continue;
				}
				// Only columns present in values are copied, so a progress write that carries just
				// download_size leaves status untouched.
				if (values.containsKey("status")) {
					item.setState(values.getAsInteger("status"));
				}
				if (values.containsKey("download_size")) {
					item.setDownloadSize(values.getAsLong("download_size"));
				}
				if (values.containsKey("updateTime")) {
					item.setUpdateTime(values.getAsLong("updateTime"));
				}
				FinalDbHelper.getFinalDb().update(item);
				count++;
			}
		}
		// Example: values {status: 4, download_size: 1024} with args ["c1", "c2"], where only c1
		// has a row, gives a count of 1 and one notification on the request URI.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Deletes the rows whose content ids are the arguments (same selection form as update) and
	 * announces deleteUri.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only the delete path and a non-null argument list remove anything.
		if (matcher.match(uri) != DELETE || selectionArgs == null) {
			return 0;
		}
		int count = 0;
		synchronized (lock) {
			for (String contentId : selectionArgs) {
				if (contentId == null) {
					continue;
				}
				// The row is looked up first so the count covers only rows that actually existed.
				if (FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class) != null) {
					FinalDbHelper.getFinalDb().deleteById(DownloadItem.class, contentId);
					count++;
				}
			}
		}
		// This is sent even when nothing was removed, so observers still hear about the delete
		// request.
		notifyChange(DownloadUris.deleteUri);
		return count;
	}

	/**
	 * Announces a new (or renewed) row under setUri; the row itself is saved through FinalDb by
	 * ChapterDownloader before.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Other paths return null and send no notification.
		if (matcher.match(uri) != SET) {
			return null;
		}
		notifyChange(DownloadUris.setUri);
		return uri;
	}

	/**
	 * The rows of the content ids given as arguments: contentId, status, download_size, filesize.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Columns come in this fixed order whatever projection is passed; ids with no row add
		// nothing, so the cursor can be empty.
		MatrixCursor cursor = new MatrixCursor(new String[] {"contentId", "status", "download_size", "filesize"});
		if (selectionArgs != null) {
			synchronized (lock) {
				for (String contentId : selectionArgs) {
					DownloadItem item = contentId == null ? null
							: FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
					if (item != null) {
						cursor.addRow(new Object[] {item.getContentId(), item.getState(),
								item.getDownloadSize(), item.getFilesize()});
					}
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * getContext() is null until the provider is attached, and no notification is sent before
	 * then.
	 */
	private void notifyChange(Uri uri) {
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
