/*
 * Maps one chapter download to a FinalDb row. Each field is bound to a named column with contentId
 * as the primary key, and the no-argument constructor with getter and setter pairs lets the
 * library build and fill rows. The STATE_ constants are the values of the status column, held in
 * the field state. isDownloaded combines that state with a check of the file on disk.
 */
package cn.talbevan.childmind.model.download;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * One downloaded (or queued) chapter, stored with FinalDb under the primary key contentId.
 * The columns status, download_size and updateTime are also written by name through
 * DownloadProvider (DownloadTask.updateStatus), so their names are fixed here.
 * status: 4 downloading, 0 waiting, 1 done, anything else paused (2 paused, 3 failed).
 * type: 1 animation, 2 nursery-rhyme animation, 3 story/audio.
 */
@Table(name = "DownloadItem")
public class DownloadItem {

	/**
	 * Values kept in the status column; existing rows hold these numbers, so changing one would
	 * make stored rows read as a different state.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_DOWNLOADING = 4;

	@Id(column = "contentId")
	private String contentId;
	@Property(column = "serialId")
	private String serialId;
	@Property(column = "type")
	private int type;
	/**
	 * The column is named status while the field and accessors are named state; code writing the
	 * column by name must use status.
	 */
	@Property(column = "status")
	private int state;
	/**
	 * Held as a long while filesize is an int; they are separate columns, and this class does not
	 * keep them in step.
	 */
	@Property(column = "download_size")
	private long downloadSize;
	@Property(column = "updateTime")
	private long updateTime;
	@Property(column = "createTime")
	private long createTime;
	@Property(column = "filesize")
	private int filesize;
	@Property(column = "url")
	private String url;
	@Property(column = "provision")
	private int provision;
	/**
	 * Stored as text; this class never parses it.
	 */
	@Property(column = "resourceJSON")
	private String resourceJSON;
	@Property(column = "coverImageUrl")
	private String coverImageUrl;
	@Property(column = "chapterIndex")
	private int chapterIndex;
	@Property(column = "title")
	private String title;
	/** Where the finished file lies (the media behind a 2298-byte head, as the server sends it). */
	@Property(column = "filePath")
	private String filePath;

	/**
	 * FinalDb creates rows through this constructor before filling the fields.
	 */
	public DownloadItem() {
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getFilesize() {
		return filesize;
	}

	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getProvision() {
		return provision;
	}

	public void setProvision(int provision) {
		this.provision = provision;
	}

	public String getResourceJSON() {
		return resourceJSON;
	}

	public void setResourceJSON(String resourceJSON) {
		this.resourceJSON = resourceJSON;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/** True when the download finished and its file is still on disk. */
	public boolean isDownloaded() {
		// All three must hold: a finished row whose file was since deleted, or that has no path,
		// counts as not downloaded. The disk check runs on every call.
		return state == STATE_DONE && filePath != null && new java.io.File(filePath).exists();
	}
}
