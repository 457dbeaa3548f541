/*
 * Models a chapter's playable resource and chooses from it: getResourceLiveUrl picks what to play
 * and getResourceDownloadURL picks the quality to fetch. createResourceDetailByDownloadItem
 * rebuilds a resource from a finished download row. It sets localPath to the row's file and adds a
 * single ContentURL holding the download address, so both pickers work on it offline. isEmpty
 * treats null and whitespace-only text alike throughout.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.util.ArrayList;

import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.player.PlayerResource;
import cn.talbevan.utils.json.JSONBean;

/**
 * A chapter's resource: its qualities (urlList), titles, length (totalTime, s) and baike cards.
 * localPath (local) is the downloaded file, played instead of the network when set.
 */
public class ResourceDetail extends JSONBean {
    public String contentID;
    public String serialID;
    public String title;
    public String serialTitle;
    public int totalTime;
    public ArrayList<ContentURL> urlList = new ArrayList<ContentURL>();
    public ArrayList<BaikeCard> baikeCards = new ArrayList<BaikeCard>();

    public transient String localPath;

    /**
     * The address to play: the downloaded file, else the first quality's play URL, else its HLS
     * URL; null when there is none.
     */
    public String getResourceLiveUrl() {
        // The file must still exist; otherwise the network addresses are tried.
        if (!isEmpty(localPath) && new java.io.File(localPath).exists()) {
            return localPath;
        }
        if (urlList != null) {
            // Two passes: any entry's play URL wins over every HLS URL. For example, [{url "", hls
            // "h1"}, {url "u2"}] gives "u2", not "h1".
            for (ContentURL url : urlList) {
                if (url != null && !isEmpty(url.url)) {
                    return url.url.trim();
                }
            }
            for (ContentURL url : urlList) {
                if (url != null && !isEmpty(url.hlsURL)) {
                    return url.hlsURL.trim();
                }
            }
        }
        return null;
    }

    /**
     * The quality to download: the best one (highest provision) with a download file; else the
     * first; null when urlList is empty.
     */
    public ContentURL getResourceDownloadURL() {
        if (urlList == null || urlList.size() == 0) {
            return null;
        }
        ContentURL best = null;
        for (ContentURL url : urlList) {
            // The strict > keeps the earlier entry on a tie. Provisions 0, 2, 2, all with a file,
            // give the first entry with 2.
            if (url != null && !isEmpty(url.donwloadURL) && (best == null || url.provision > best.provision)) {
                best = url;
            }
        }
        // When no entry has a download file, the first entry is returned as it is, even if it is
        // null.
        return best != null ? best : urlList.get(0);
    }

    /**
     * A resource built from the chapter's finished download, to play it without the network; null
     * when the chapter is not downloaded (or its file is gone).
     */
    public static ResourceDetail createResourceDetailByDownloadItem(String contentId) {
        if (contentId == null) {
            return null;
        }
        DownloadItem item;
        try {
            item = FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
        } catch (Exception e) {
            // Any failure reading the download table means there is no offline resource.
            return null;
        }
        if (item == null || !item.isDownloaded()) {
            return null;
        }
        ResourceDetail detail = new ResourceDetail();
        detail.contentID = contentId;
        detail.serialID = item.getSerialId();
        detail.localPath = item.getFilePath();
        detail.title = item.getTitle();
        // The title and length come from the JSON the download row stored. The row's own title
        // wins unless it is blank.
        PlayerResource resource = JSONBean.getJSONBean(item.getResourceJSON(), PlayerResource.class);
        if (resource != null) {
            if (isEmpty(detail.title)) {
                detail.title = resource.getTitle();
            }
            detail.serialTitle = resource.serial_title;
            detail.totalTime = resource.totalcount;
        }
        // Only donwloadURL is set, so getResourceLiveUrl finds no network address here and depends
        // on localPath.
        ContentURL url = new ContentURL();
        url.donwloadURL = item.getUrl();
        url.provision = item.getProvision();
        url.filesize = item.getFilesize();
        detail.urlList.add(url);
        return detail;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
