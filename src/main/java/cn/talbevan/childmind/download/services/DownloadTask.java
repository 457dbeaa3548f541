/*
 * Runs one download on its own thread and keeps the download's database row current. run calls
 * onPreExecute, doInBackground and onFinished in that order, passing the second's result to the
 * third; subclasses supply these and fetchResourceDetail. Resource details come back as handler
 * messages, and onResourceDetail copies the chosen URLs and file size into both resource and item
 * and saves the item. Meanwhile the worker thread blocks in waitForResource until a nonzero file
 * size appears, or until the task is cancelled or marked failed. updateStatus writes status and
 * progress through a content resolver, and while downloading it writes at most once per second.
 */
package cn.talbevan.childmind.download.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import cn.talbevan.childmind.model.JsonObj.Content.ContentURL;
import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.data.FilePathManager;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.info.ClientInfo;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.player.PlayerResource;
import cn.talbevan.utils.json.JSONBean;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@NBSInstrumented
public abstract class DownloadTask extends Thread implements BaseHandlerCallback {

	//4-下载中 0-等待 1-完成 其余-暂停(3-失败)
	protected volatile int state = DownloadItem.STATE_PAUSED;
	/**
	 * Counts refetches after an empty detail; once it reaches 5, the next empty detail marks the
	 * task failed.
	 */
	protected int retryCount = 0;
	/**
	 * Time of the last database write; only in-progress writes are throttled against it, but every
	 * write resets it.
	 */
	protected long lastUpdateTime = 0;
	
	protected String saveDir;	//存档路径
	protected DownloadSerial serial;
	protected PlayerResource resource;
	protected String contentId;
	protected String trackId;
	/**
	 * Read by the polling loop in waitForResource, which also sets it when the resource fetch has
	 * failed for good.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Set only when refetches run out; waitForResource turns it into cancelled and returns false.
	 */
	protected boolean failed = false;
	/**
	 * The persisted download row; onResourceDetail fills in its URL, provision and size, then
	 * saves it.
	 */
	DownloadItem item;
	protected Context context;
	
	/**
	 * Loads the serial row by the item's serial id and always builds a FileDownloadTask that saves
	 * into the shared download cache directory.
	 */
	public static DownloadTask create(Context context, DownloadItem download){
		DownloadSerial serial = FinalDbHelper.getFinalDb().findById(download.getSerialId(), DownloadSerial.class);
		
		return new FileDownloadTask(context, serial, download, FilePathManager.downloadCache);
	}
	
	/**
	 * Delivers messages to this task's handleMessage; the constructor sets it up with this task as
	 * the callback.
	 */
	protected BaseHandler handler;
	
	/**
	 * Leaves context, handler and resource unset, so requestFetch, updateStatus and getDownloadUrl
	 * need the full constructor.
	 */
	public DownloadTask(){}
	
	/**
	 * Returns a configured but unconnected GET connection with a 2 s connect timeout, a 5 s read
	 * timeout, the client user agent and redirect following.
	 */
	protected static HttpURLConnection openConnection(String strURL) throws IOException {
    	URL url = new URL(strURL);
        HttpURLConnection connection = (HttpURLConnection)NBSInstrumentation.openConnection(url.openConnection());
        connection.setConnectTimeout(2 * 1000/*ms*/);
        connection.setReadTimeout(5 * 1000/*ms*/);
        connection.addRequestProperty("User-agent", ClientInfo.getUA());
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

	public DownloadTask(Context context, DownloadSerial serial, DownloadItem download, String saveDir){
		this.context = context;
		this.item = download;
		this.serial = serial;
		this.contentId = download.getContentId();
		this.saveDir = saveDir;
		// The item's stored JSON must parse to a resource, since the next line reads its track id.
		resource = JSONBean.getJSONBean(download.getResourceJSON(), PlayerResource.class);
		trackId = resource.getTrackid();
		
		handler = new BaseHandler(this);
		
		// Creates the save directory and any missing parents before any file is written there.
		File dir = new File(saveDir);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	
	public abstract void onStateChanged(int state);
	
	@Override
	public void run() {
		try {
			onPreExecute();
			// Returning null from doInBackground fails on unboxing here, so the catch below logs
			// it and onFinished is skipped.
			long result = doInBackground();
			onFinished(result);
		} catch (Exception e) {
			Log.w("DownloadTask", "download " + contentId + " failed", e);
		}
	}
	
	protected abstract Long doInBackground(Void... params);
	protected abstract void onPreExecute();
	protected abstract void onProgressUpdate(Integer... progress);
	protected abstract void onFinished(Long result);
	public abstract boolean isCancelled();
	
	public abstract String getLabel();
	
	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored. Code 1509071726 comes from requestFetch, and the obj
		// of 2014080024 must be a ResourceDetail.
		switch (msg.what) {
		case 2014080025:
			ToastHelper.showNetworkError("资源请求失败");
			break;
		case 2014080024:
			onResourceDetail(msg);
			break;
		case 1509071726:
			fetchResourceDetail();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A null detail or an empty urlList triggers a refetch while retryCount < 5, so up to 5
	 * refetches happen. After that the task is marked failed and status 3 is written, which makes
	 * waitForResource return false. On success the URL fields are copied into both resource and
	 * item. The resource is then serialised back into the item and the item is saved. A nonzero
	 * filesize here ends the wait loop.
	 */
	private void onResourceDetail(Message msg){
		ResourceDetail detail = (ResourceDetail) msg.obj;
		if (detail == null || detail.urlList.size() <= 0) {
			if (retryCount < 5) {
				fetchResourceDetail();
				// The count goes up after each refetch, so details arriving empty six times in a
				// row give five refetches, then failure.
				retryCount++;
			} else {
				failed = true;
				updateStatus(DownloadItem.STATE_FAILED, -1);
			}
		} else {
			ContentURL currentURL = detail.getResourceDownloadURL();

			this.resource.setUrl(currentURL.url);
			this.resource.setDownload_url(currentURL.donwloadURL);
			this.resource.setHls_url(currentURL.hlsURL);
			this.resource.setProvision(currentURL.provision);
			this.resource.setFilesize(currentURL.filesize);
			this.item.setFilesize(currentURL.filesize);
			this.item.setUrl(currentURL.donwloadURL);
			this.item.setProvision(currentURL.provision);

			this.resource.setTitle(detail.title);

			this.resource.setSerial_title(detail.serialTitle);
			this.resource.setTotalcount(detail.totalTime);
			
			// Reads the size just set from currentURL above, so the stored JSON carries the new
			// file size.
			resource.setFilesize(resource.filesize);
			this.item.setResourceJSON(NBSJSONObjectInstrumentation.toString(resource.toJSONObject()));

			FinalDbHelper.getFinalDb().update(this.item);
		}
	}
	
	/**
	 * Called again by onResourceDetail for each retry after an empty result.
	 */
	protected abstract void fetchResourceDetail();
	
	/**
	 * Posts the fetch as a message, so fetchResourceDetail runs through the handler and not on the
	 * caller's thread.
	 */
	protected void requestFetch(){
		handler.sendEmptyMessage(1509071726);
	}
	
	/**
	 * 等待资源获取
	 * @return false-取消下载
	 */
	protected boolean waitForResource() throws InterruptedException{
		// Checks every 180 ms, so a cancel or failure is noticed up to one sleep late; the loop
		// ends normally once filesize becomes nonzero.
		while (resource == null || resource.filesize == 0) {
			sleep(180);
			if (cancelled) {
				return false;
			}
			// 获取不到Resource,则结束下载
			if (failed) {
				cancelled = true;
				return false;
			}
		}
		return true;
	}
	
	protected void updateStatus(int state, long process) {
		// Non-downloading states always write. With writes at 0, 400 and 1100 ms while
		// downloading, the 400 ms one is dropped and the 1100 ms one goes through.
		if (state != DownloadItem.STATE_DOWNLOADING
				|| (System.currentTimeMillis() - lastUpdateTime) >= 1000) {
			// Keeps a late progress write from landing after the task was cancelled.
			if (state == DownloadItem.STATE_DOWNLOADING && cancelled) {
				return;
			}
			
			lastUpdateTime = System.currentTimeMillis();

			ContentValues updateValues = new ContentValues();
			updateValues.put("status", state);

			// A process of zero or below, such as the -1 sent on failure, leaves the stored size
			// unchanged.
			if (process > 0) {
				updateValues.put("download_size", process);
			}

			if (state == DownloadItem.STATE_WAITING) {
				updateValues.put(
						"updateTime",
						System.currentTimeMillis());
			}

			String[] where = new String[] { contentId };
			// Progress writes go to the process URI and every other state goes to the status URI.
			Uri targetUri = state == DownloadItem.STATE_DOWNLOADING ? DownloadUris.downloadProcessUri
					: DownloadUris.downloadStatusUri;
			context.getContentResolver().update(targetUri, updateValues,
					"contentId=", where);

			if(state != DownloadItem.STATE_DOWNLOADING){
				Log.i("DownloadTask", "updateDB:" + serial.getSerialId() + ",state=" + state);
			}
		}
	}
	
	protected String getDownloadUrl(){
		return resource.getDownload_url();
	}
	
	/**
	 * Calls onProgressUpdate directly on the calling thread, with no handoff to another thread.
	 */
	protected void publishProgress(Integer... progress){
		onProgressUpdate(progress);
	}
}
