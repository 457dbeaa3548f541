/*
 * Holds a serial's chapters and fills in their download state from the download table, keyed by
 * contentID. ChapterItem.getAudioLiveUrl then reads that state.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.util.ArrayList;

import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.utils.json.JSONBean;

/**
 * The chapters of a serial, in order.
 */
public class ChapterList extends JSONBean {
    public String serialID;
    public ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();

    /**
     * Sets each chapter's downState (1 when its download finished and the file is there, else 0)
     * and localPath from the download table.
     */
    public void refreshItemDownState() {
        if (items == null) {
            return;
        }
        for (ChapterItem item : items) {
            if (item == null) {
                continue;
            }
            DownloadItem download = null;
            // A chapter without a contentID cannot be looked up, so it is marked as not
            // downloaded.
            if (item.contentID != null) {
                try {
                    download = FinalDbHelper.getFinalDb().findById(item.contentID, DownloadItem.class);
                } catch (Exception e) {
                    // A failed lookup counts as no download, so one bad row never stops the loop.
                    download = null;
                }
            }
            if (download != null && download.isDownloaded()) {
                item.downState = 1;
                item.localPath = download.getFilePath();
            } else {
                // Both fields are reset as well as set, so a chapter whose download was removed
                // loses its stale path on the next refresh.
                item.downState = 0;
                item.localPath = null;
            }
        }
    }
}
