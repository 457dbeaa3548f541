/*
 * All download bookkeeping is static state used on the main thread: the waiting queue, the map of
 * running tasks and the listener list, set up lazily by init on the first public call that needs
 * it. A request writes the row, adds its id to the queue and calls schedule. schedule starts the
 * next waiting id while fewer than MAX_RUNNING tasks are active and canDownload allows it. Tasks
 * report their end through onTaskEnded. A network change either sends running downloads back to
 * waiting or lets schedule move on. States are written through the content provider, and the
 * observer turns its change announcements into listener calls and app notifications.
 */
package cn.talbevan.childmind.download.services;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.FilePathManager;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.player.PlayerResource;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.json.JSONBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Starts, queues, pauses, resumes and deletes chapter downloads (all on the main thread, with the
 * application's context). Rows are DownloadItem / DownloadSerial in FinalDb; each download runs as
 * a FileDownloadTask (DownloadTask.create), one at a time, the others waiting (state 0) in order.
 * Downloads run on wifi, or on mobile data when SPF.getEnableDownloadInCellular(); otherwise they
 * wait and start when the network allows.
 * <p>
 * The provider's announcements (DownloadUris) reach the listeners on the main thread; a status
 * change, a new row or a deletion also posts "Notif_State_Changed" through NotificationCenter.
 */
public class ChapterDownloader {

	/**
	 * The key observers register with in NotificationCenter to hear status changes, new rows and
	 * deletions.
	 */
	public static final String NOTIF_STATE_CHANGED = "Notif_State_Changed";

	/**
	 * Only tasks that are not cancelled count toward this limit, so a paused task still winding
	 * down does not block the next download.
	 */
	private static final int MAX_RUNNING = 1;

	/**
	 * dispatchEvent iterates over a copy of this list, so a listener may remove itself during its
	 * callback.
	 */
	private static final List<DownloadServiceListener> listeners = new ArrayList<>();
	/** Tasks whose threads have not ended yet (also cancelled ones still winding down). */
	private static final Map<String, FileDownloadTask> running = new HashMap<>();
	/** Content ids waiting for their turn, oldest first. */
	private static final LinkedList<String> queue = new LinkedList<>();

	/**
	 * Created in init on the main looper, so the observer's callbacks run on the main thread.
	 */
	private static Handler mainHandler;
	private static ContentObserver observer;
	/**
	 * Every public method that changes downloads calls init first; the two read-only getters and
	 * removeListener do not.
	 */
	private static boolean initialized = false;

	private static final NotificationObserver networkObserver = new NotificationObserver() {
		@Override
		public void onReceivedNotification(CMNotification notification) {
			onNetworkChanged();
		}
	};

	private static Context getContext() {
		return BaseApplication.getInstance();
	}

	/**
	 * On first use: observes the provider, listens for connectivity changes, and queues again the
	 * rows left downloading or waiting by an earlier run.
	 */
	private static void init() {
		if (initialized) {
			return;
		}
		// The flag is set before the registrations, so init runs only once.
		initialized = true;
		mainHandler = new Handler(Looper.getMainLooper());
		observer = new ContentObserver(mainHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// The overload without a URI forwards baseUri, so dispatchEvent always receives a
				// URI.
				onChange(selfChange, DownloadUris.baseUri);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				dispatchEvent(selfChange, uri);
			}
		};
		// With descendants included, changes on any URI under baseUri are observed.
		getContext().getContentResolver().registerContentObserver(DownloadUris.baseUri, true, observer);
		NotificationCenter.register(networkObserver, "android.net.conn.CONNECTIVITY_CHANGE");

		// Recovers rows left by an earlier process in the two states the query selects; no task
		// runs for them now, so downloading rows are reset to waiting and all of them are queued
		// in the order returned.
		List<DownloadItem> left = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "status=4 or status=0");
		if (left != null) {
			for (DownloadItem item : left) {
				if (item.getState() == DownloadItem.STATE_DOWNLOADING) {
					setState(item.getContentId(), DownloadItem.STATE_WAITING, -1);
				}
				enqueue(item.getContentId());
			}
		}
		schedule();
	}

	private static void dispatchEvent(boolean selfChange, Uri uri) {
		// A missing URI is treated as a change of the whole base.
		if (uri == null) {
			uri = DownloadUris.baseUri;
		}
		for (DownloadServiceListener listener : new ArrayList<>(listeners)) {
			listener.onDownloadEvent(selfChange, uri);
		}
		// Progress announcements under downloadProcessUri go only to listeners; any other change
		// also posts NOTIF_STATE_CHANGED. For example, a progress tick posts nothing, while a
		// status update posts once.
		if (!uri.toString().startsWith(DownloadUris.downloadProcessUri.toString())) {
			NotificationCenter.notifyObserver(NOTIF_STATE_CHANGED);
		}
	}

	public static void addListener(DownloadServiceListener listener) {
		// The first listener triggers init and so the observer registration; duplicate and null
		// listeners are ignored.
		init();
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(DownloadServiceListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Stores the serial and the chapter as a download and queues it. A chapter downloaded already
	 * is left as it is; a paused one is resumed.
	 */
	public static void download(ChapterItem chapter, SerialDetail serialDetail, ChapterList chapterList) {
		init();
		if (chapter == null || serialDetail == null || chapter.contentID == null) {
			return;
		}
		DownloadItem existing = FinalDbHelper.getFinalDb().findById(chapter.contentID, DownloadItem.class);
		// A finished row, or one already downloading or waiting, only gets a toast; paused and
		// failed rows fall through and are reused below.
		if (existing != null) {
			if (existing.getState() == DownloadItem.STATE_DONE) {
				ToastHelper.show("已经缓存过了");
				return;
			}
			if (existing.getState() == DownloadItem.STATE_DOWNLOADING || existing.getState() == DownloadItem.STATE_WAITING) {
				ToastHelper.show("正在缓存中");
				return;
			}
		}

		// A chapter of a user list ("MyFavSerialID" …) belongs to its own serial: the list's
		// detail then tells nothing of it.
		String serialId = chapter.serialID != null && chapter.serialID.length() > 0 ? chapter.serialID : serialDetail.serialID;
		// A type of zero or less falls back to the detail's type.
		int serialType = chapter.serialType > 0 ? chapter.serialType : serialDetail.serialType;
		// The detail is stored only when it really describes this chapter's serial: same id and
		// not flagged isMyDetial. Otherwise saveSerial receives null and keeps only the id and
		// type.
		boolean ownSerial = serialId != null && serialId.equals(serialDetail.serialID) && !serialDetail.isMyDetial;
		if (serialId == null) {
			return;
		}
		saveSerial(serialId, serialType, ownSerial ? serialDetail : null);

		// A reused row keeps its createTime, filePath and resourceJSON; only the fields below are
		// refreshed.
		DownloadItem item = existing != null ? existing : new DownloadItem();
		item.setContentId(chapter.contentID);
		item.setSerialId(serialId);
		item.setType(serialType);
		item.setState(DownloadItem.STATE_WAITING);
		item.setUpdateTime(System.currentTimeMillis());
		item.setTitle(chapter.getTitle());
		item.setCoverImageUrl(chapter.getCover());
		// A chapter without an index takes its position in the list plus one. For example, the
		// third item (i=2) becomes 3, and a chapter not found gets 1 because indexOf returns 0.
		item.setChapterIndex(chapter.index > 0 ? chapter.index : indexOf(chapterList, chapter) + 1);
		if (existing == null) {
			item.setCreateTime(System.currentTimeMillis());
			item.setFilePath(FileDownloadTask.getSaveFile(FilePathManager.downloadCache, chapter.contentID).getAbsolutePath());
			item.setResourceJSON(createResourceJSON(chapter, ownSerial ? serialDetail.getTitle() : null));
			FinalDbHelper.getFinalDb().save(item);
		} else {
			FinalDbHelper.getFinalDb().update(item);
		}
		// Goes to the provider after the FinalDb save, so the row already exists when observers
		// react to setUri.
		getContext().getContentResolver().insert(DownloadUris.setUri, null);

		enqueue(item.getContentId());
		// These checks mirror canDownload. In the first two cases schedule returns at once, and
		// the id waits in the queue until onNetworkChanged.
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastHelper.show("当前无网络，联网后将自动开始缓存");
		} else if (NetworkUtils.isMobileNet() && !SPF.getEnableDownloadInCellular()) {
			ToastHelper.show("当前为数据网络，WIFI下将自动开始缓存。");
		} else {
			ToastHelper.show("已加入缓存列表");
		}
		schedule();
	}

	/**
	 * Stops the downloads and marks them paused (2).
	 */
	public static void pauseDownloads(List<DownloadItem> items) {
		init();
		if (items == null) {
			return;
		}
		for (DownloadItem item : items) {
			String contentId = item.getContentId();
			// Leaving the queue keeps schedule from starting an item that has not begun yet.
			queue.remove(contentId);
			FileDownloadTask task = running.get(contentId);
			// An already-cancelled task is left as it is; the state is written to paused for every
			// item, running or not.
			if (task != null && !task.isCancelled()) {
				task.cancel(DownloadItem.STATE_PAUSED, false);
			}
			setState(contentId, DownloadItem.STATE_PAUSED, -1);
		}
		// The cancelled task no longer counts as active, so the next waiting id may start now.
		schedule();
	}

	/**
	 * Marks the downloads waiting (0) and queues them; they start in turn.
	 */
	public static void resumeDownloads(List<DownloadItem> items) {
		init();
		if (items == null) {
			return;
		}
		for (DownloadItem item : items) {
			DownloadItem stored = FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class);
			// Rows that are missing or finished are skipped; enqueue ignores ids that are already
			// queued.
			if (stored == null || stored.getState() == DownloadItem.STATE_DONE) {
				continue;
			}
			setState(stored.getContentId(), DownloadItem.STATE_WAITING, -1);
			enqueue(stored.getContentId());
		}
		schedule();
	}

	/**
	 * Stops the downloads, deletes their rows and files, and the serial rows left without
	 * downloads. The provider announces DownloadUris.deleteUri.
	 */
	public static void deleteDownloads(List<DownloadItem> items) {
		init();
		if (items == null || items.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<>();
		List<String> serialIds = new ArrayList<>();
		for (DownloadItem item : items) {
			String contentId = item.getContentId();
			if (contentId == null) {
				continue;
			}
			queue.remove(contentId);
			FileDownloadTask task = running.get(contentId);
			if (task != null) {
				task.cancel(DownloadItem.STATE_PAUSED, true);
			}
			DownloadItem stored = FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
			// The path comes from the stored row first, then from the passed item, and finally
			// from the default save path for the id.
			String path = stored != null ? stored.getFilePath() : item.getFilePath();
			if (path == null) {
				path = FileDownloadTask.getSaveFile(FilePathManager.downloadCache, contentId).getAbsolutePath();
			}
			new File(path).delete();
			// The .tmp sibling is removed too, along with the main file.
			new File(path + ".tmp").delete();
			ids.add(contentId);
			String serialId = stored != null ? stored.getSerialId() : item.getSerialId();
			if (serialId != null && !serialIds.contains(serialId)) {
				serialIds.add(serialId);
			}
		}
		getContext().getContentResolver().delete(DownloadUris.deleteUri, "contentId=", ids.toArray(new String[ids.size()]));

		// A serial row is removed only when no download of it is left. For example, deleting two
		// of a serial's three chapters keeps the serial; deleting all three removes it.
		for (String serialId : serialIds) {
			if (FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "serialId=?", null, serialId).isEmpty()) {
				FinalDbHelper.getFinalDb().deleteById(DownloadSerial.class, serialId);
			}
		}
		schedule();
	}

	/**
	 * The serial detail kept with a serial's downloads (as the server gave it when the first
	 * chapter was downloaded), for showing it without the network; null when none is kept.
	 */
	public static SerialDetail getDownloadedSerialDetail(String serialId) {
		if (serialId == null) {
			return null;
		}
		DownloadSerial serial = FinalDbHelper.getFinalDb().findById(serialId, DownloadSerial.class);
		if (serial == null) {
			return null;
		}
		// Without stored JSON, a bare detail is built from the row's title and cover.
		SerialDetail detail = serial.getSerialJSON() != null
				? JSONBean.getJSONBean(serial.getSerialJSON(), SerialDetail.class) : null;
		if (detail == null) {
			detail = new SerialDetail();
			detail.title = serial.getTitle();
			detail.cover = serial.getCover();
		}
		detail.serialID = serialId;
		// A type of 0 from the JSON is filled in from the serial row.
		if (detail.serialType == 0) {
			detail.serialType = serial.getSerialType();
		}
		return detail;
	}

	/**
	 * The finished downloads of a serial as its chapter list (in episode order, each downState 1
	 * with its file), for playing them without the network; an empty list when there are none.
	 */
	public static ChapterList getDownloadedChapterList(String serialId) {
		ChapterList list = new ChapterList();
		list.serialID = serialId;
		if (serialId == null) {
			return list;
		}
		// Finished rows of the serial, ordered by chapterIndex; rows that isDownloaded rejects are
		// skipped below.
		List<DownloadItem> items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class,
				"serialId=? and status=?", "chapterIndex", serialId, DownloadItem.STATE_DONE);
		for (DownloadItem item : items) {
			if (!item.isDownloaded()) {
				continue;
			}
			ChapterItem chapter = new ChapterItem();
			chapter.contentID = item.getContentId();
			chapter.serialID = serialId;
			chapter.serialType = item.getType();
			chapter.title = item.getTitle();
			chapter.cover = item.getCoverImageUrl();
			chapter.index = item.getChapterIndex();
			chapter.downState = 1;
			chapter.localPath = item.getFilePath();
			list.items.add(chapter);
		}
		return list;
	}

	/**
	 * Called on the main thread when a task's thread has ended.
	 */
	static void onTaskEnded(FileDownloadTask task) {
		// The identity check removes the entry only when the map still holds this very task.
		if (running.get(task.getContentId()) == task) {
			running.remove(task.getContentId());
		}
		schedule();
	}

	/**
	 * Starts queued downloads while fewer than MAX_RUNNING run and the network allows. A queued id
	 * whose old task is still winding down waits for it.
	 */
	private static void schedule() {
		if (!canDownload()) {
			return;
		}
		int active = 0;
		// Cancelled tasks still in the map do not count. With MAX_RUNNING at 1 and one live task,
		// the loop below starts nothing.
		for (FileDownloadTask task : running.values()) {
			if (!task.isCancelled()) {
				active++;
			}
		}
		for (java.util.Iterator<String> it = queue.iterator(); it.hasNext() && active < MAX_RUNNING; ) {
			String contentId = it.next();
			// An id whose old task is still winding down stays in the queue and is tried again
			// after onTaskEnded.
			if (running.containsKey(contentId)) {
				continue;
			}
			it.remove();
			DownloadItem item = FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
			// Stale entries are dropped: the row is gone, or it is no longer waiting (for example,
			// paused after being queued).
			if (item == null || item.getState() != DownloadItem.STATE_WAITING) {
				continue;
			}
			// A task's row needs its serial row; a missing one is created from the item's id and
			// type.
			if (FinalDbHelper.getFinalDb().findById(item.getSerialId(), DownloadSerial.class) == null) {
				DownloadSerial serial = new DownloadSerial();
				serial.setSerialId(item.getSerialId());
				serial.setSerialType(item.getType());
				FinalDbHelper.getFinalDb().save(serial);
			}
			try {
				FileDownloadTask task = (FileDownloadTask) DownloadTask.create(getContext(), item);
				running.put(contentId, task);
				task.start();
				active++;
			} catch (RuntimeException e) {
				// A task that fails to be created is marked failed and is not queued again.
				setState(contentId, DownloadItem.STATE_FAILED, -1);
			}
		}
	}

	private static boolean canDownload() {
		// Allowed on any non-mobile network, or on mobile only when the cellular setting is on.
		return NetworkUtils.isNetworkAvailable()
				&& (!NetworkUtils.isMobileNet() || SPF.getEnableDownloadInCellular());
	}

	/**
	 * On a network the downloads may not use, running ones go back to waiting; otherwise the queue
	 * moves on.
	 */
	private static void onNetworkChanged() {
		if (!canDownload()) {
			for (FileDownloadTask task : new ArrayList<>(running.values())) {
				if (!task.isCancelled()) {
					// Tasks go back to waiting at the head of the queue, so they resume before
					// downloads queued later.
					task.cancel(DownloadItem.STATE_WAITING, false);
					queue.addFirst(task.getContentId());
				}
			}
		} else {
			schedule();
		}
	}

	private static void enqueue(String contentId) {
		// Null ids and ids already queued are ignored, so each id appears once, in arrival order.
		if (contentId != null && !queue.contains(contentId)) {
			queue.add(contentId);
		}
	}

	/**
	 * Writes a state through the provider, as the tasks do.
	 */
	private static void setState(String contentId, int state, long size) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("status", state);
		// A size of zero or less, such as the -1 the callers pass, leaves download_size untouched.
		if (size > 0) {
			values.put("download_size", size);
		}
		values.put("updateTime", System.currentTimeMillis());
		getContext().getContentResolver().update(DownloadUris.downloadStatusUri, values, "contentId=", new String[] {contentId});
	}

	/**
	 * Stores (or renews) the serial row; detail is the serial's own detail, or null when only the
	 * id and type are known.
	 */
	private static void saveSerial(String serialId, int serialType, SerialDetail detail) {
		DownloadSerial serial = FinalDbHelper.getFinalDb().findById(serialId, DownloadSerial.class);
		boolean isNew = serial == null;
		if (isNew) {
			serial = new DownloadSerial();
			serial.setSerialId(serialId);
		}
		serial.setSerialType(serialType);
		// With a null detail, an existing row keeps its earlier title, cover and JSON.
		if (detail != null) {
			serial.setTitle(detail.getTitle());
			serial.setCover(detail.getCover());
			serial.setSerialJSON(detail.toString());
		}
		serial.setUpdateTime(System.currentTimeMillis());
		if (isNew) {
			FinalDbHelper.getFinalDb().save(serial);
		} else {
			FinalDbHelper.getFinalDb().update(serial);
		}
	}

	private static int indexOf(ChapterList chapterList, ChapterItem chapter) {
		if (chapterList == null || chapterList.items == null) {
			return 0;
		}
		for (int i = 0; i < chapterList.items.size(); i++) {
			ChapterItem item = chapterList.items.get(i);
			// Matches either by identity or by contentID; download has already checked that the
			// chapter's contentID is not null.
			if (item == chapter || (item != null && chapter.contentID.equals(item.contentID))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The PlayerResource JSON the task starts from: the chapter's id as trackid and its titles;
	 * the URLs and size come with the resource detail.
	 */
	private static String createResourceJSON(ChapterItem chapter, String serialTitle) {
		PlayerResource resource = new PlayerResource();
		resource.setTrackid(chapter.contentID);
		resource.setTitle(chapter.getTitle());
		// Null when the chapter's serial differs from the detail's, as download passes it.
		resource.setSerial_title(serialTitle);
		return resource.toString();
	}
}
