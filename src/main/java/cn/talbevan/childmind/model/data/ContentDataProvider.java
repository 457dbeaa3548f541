/*
 * Fetches a chapter's resource from the server and joins it with the local download table.
 * getResourceURL sends serial_id, content_id and serial_type. Its response handler fills in a
 * missing contentID and uses getDownloadedFile to look up a finished download for localPath before
 * calling the listener.
 */
package cn.talbevan.childmind.model.data;

import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.utils.json.JSONBean;

/**
 * Gives the content the screens and the download task need, from the server and the local
 * downloads.
 */
public class ContentDataProvider {

    public interface ResourceListener {
        /** On the main thread: the resource and null, or null and the error message. */
        void onResult(ResourceDetail resourceDetail, String error);
    }

    /**
     * A chapter's resource (play and download URLs, baike cards) from the server, never from the
     * cache. When the chapter's download has finished, the resource also names the file
     * (localPath), which is then played instead of the network.
     */
    public static void getResourceURL(String serialID, final String contentId, int serialType, final ResourceListener listener) {
        HttpUnit unit = new HttpUnit();
        unit.put("serial_id", serialID);
        unit.put("content_id", contentId);
        unit.put("serial_type", serialType);
        ContentHttpHelper.requestGet(URLCenter.getResourceURL(), unit, new JsonBeanHttpResponseHandler(ResourceDetail.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // A null bean means the request or the parsing failed, and msg is then passed on
                // as the error.
                ResourceDetail detail = (ResourceDetail) bean;
                if (detail != null) {
                    // Falls back to the requested id, so later lookups by contentID still work.
                    if (detail.contentID == null) {
                        detail.contentID = contentId;
                    }
                    // The table is checked on every answer, so a download that finished since the
                    // last request is played from the file.
                    String localPath = getDownloadedFile(contentId);
                    // A null result keeps whatever localPath the parsed bean already carries.
                    if (localPath != null) {
                        detail.localPath = localPath;
                    }
                }
                if (listener != null) {
                    listener.onResult(detail, detail != null ? null : msg);
                }
            }
        });
    }

    private static String getDownloadedFile(String contentId) {
        if (contentId == null) {
            return null;
        }
        try {
            // Keyed by contentId, the same key ChapterList and ResourceDetail use.
            DownloadItem item = FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
            if (item != null && item.isDownloaded()) {
                return item.getFilePath();
            }
        } catch (Exception e) {
            // no download table yet
        }
        return null;
    }
}
