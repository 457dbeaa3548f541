/*
 * Subclasses receive the URI of each download change, so a single onDownloadEvent callback can
 * tell progress, status, deletion and new rows apart.
 */
package cn.talbevan.childmind.download.services;

import android.net.Uri;

/**
 * A listener of ChapterDownloader. It gets each change the download provider announces
 * (DownloadUris.downloadProcessUri, downloadStatusUri, deleteUri, setUri), on the main thread.
 * selfChange is the ContentObserver's flag of that name.
 */
public abstract class DownloadServiceListener {

	public DownloadServiceListener() {
	}

	public abstract void onDownloadEvent(boolean selfChange, Uri uri);
}
