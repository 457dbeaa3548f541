/*
 * Carries one chapter as a list item and picks its audio source. getAudioLiveUrl prefers the file
 * that ChapterList.refreshItemDownState recorded, but checks again that the file still exists, so
 * a deleted file falls back to the stream.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.io.File;

import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * One chapter of a serial. url is the stream an audio chapter plays (video chapters get theirs
 * with the resource, resourceDetail). isFav 1: a favourite; isMusicBase 1: reader.mp3 follows it.
 * downState (1: downloaded) and localPath (the downloaded file) are local, set by
 * ChapterList.refreshItemDownState.
 */
public class ChapterItem extends BaseDataItem {
    public String contentID;
    public String serialID;
    public int serialType;
    public String title;
    public String cover;
    public int index;
    public int duration;
    public int isFav;
    public int isMusicBase;
    public String url;
    public String lrcUrl;

    public transient ResourceDetail resourceDetail;
    public transient int downState;
    public transient String localPath;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    /**
     * What to play for an audio chapter: the downloaded file (a path without scheme) when there
     * is one, else the stream URL; null when there is neither.
     */
    public String getAudioLiveUrl() {
        // All three checks are needed: downState alone goes stale if the file was removed after
        // refreshItemDownState ran.
        if (downState == 1 && localPath != null && new File(localPath).exists()) {
            return localPath;
        }
        // A blank url such as "  " counts as none, so the method returns null rather than an empty
        // address.
        if (url != null && url.trim().length() > 0) {
            return url.trim();
        }
        return null;
    }
}
