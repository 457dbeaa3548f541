/*
 * Holds the behaviour shared by the download lists: what a row tap does outside edit mode, the
 * select-all icon and delete-count text, selection over a content-id map, and which download event
 * URIs mean rows were added or removed. Every method is static and keeps no state of its own; the
 * callers pass in their views, rows and maps.
 */
package cn.talbevan.childmind.main.controller.download;

import android.content.Context;
import android.net.Uri;

import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.download.services.DownloadUris;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a tap on a download row does outside edit mode, as DownloadAudioFragment does it: a
 * finished download plays (ActivityLauncher.openDownloadItem); otherwise, network permitting, a
 * downloading (4) or waiting (0) one pauses and any other resumes. Also the selection of the lists
 * of download rows, kept by content id in their adapter's checkedMap.
 */
class DownloadRowActions {

    /**
     * The checks run in order. A finished download opens even with no network, and a null row does
     * nothing.
     */
    static void onRowTap(Context context, DownloadItem item) {
        if (item == null) {
            return;
        }
        if (item.getState() == DownloadItem.STATE_DONE) {
            ActivityLauncher.openDownloadItem(context, item);
            return;
        }
        // Neither pausing nor resuming happens offline or on mobile data without the cellular
        // setting; only a toast is shown.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastHelper.show("当前无网络，请联网重试~T^T");
            return;
        }
        if (NetworkUtils.isMobileNet() && !SPF.getEnableDownloadInCellular()) {
            ToastHelper.show("当前为数据网络，WIFI下将自动开始缓存。");
            return;
        }
        // ChapterDownloader works on lists, so the one row is wrapped in a list of one.
        List<DownloadItem> list = new ArrayList<DownloadItem>();
        list.add(item);
        // Any state other than downloading or waiting, for example paused or failed, resumes.
        if (item.getState() == DownloadItem.STATE_DOWNLOADING || item.getState() == DownloadItem.STATE_WAITING) {
            ChapterDownloader.pauseDownloads(list);
        } else {
            ChapterDownloader.resumeDownloads(list);
        }
    }

    /**
     * The select-all icon and the "删除(n)" text for checkedCount of total rows.
     */
    static void refreshCheckState(android.widget.ImageView checkAllImage, android.widget.Button deleteButton,
                                  int checkedCount, int total) {
        // The checkedCount > 0 test keeps an empty list, where 0 equals 0, from showing the
        // all-checked icon.
        if (checkedCount > 0 && checkedCount == total) {
            checkAllImage.setImageResource(cn.talbevan.childmind.R.drawable.all_check);
        } else {
            checkAllImage.setImageResource(cn.talbevan.childmind.R.drawable.all_uncheck);
        }
        deleteButton.setText("删除(" + checkedCount + ")");
    }

    /**
     * The rows of items checked in checkedMap.
     */
    static List<DownloadItem> checkedItems(List<DownloadItem> items, Map<String, Boolean> checkedMap) {
        List<DownloadItem> checked = new ArrayList<>();
        for (DownloadItem item : items) {
            // A content id that is missing from the map, or mapped to false, counts as unchecked.
            if (Boolean.TRUE.equals(checkedMap.get(item.getContentId()))) {
                checked.add(item);
            }
        }
        return checked;
    }

    /**
     * Checks every row of items in checkedMap, or clears it.
     */
    static void setAllChecked(List<DownloadItem> items, Map<String, Boolean> checkedMap, boolean checked) {
        // The map is cleared first, so ids of rows no longer in items are dropped as well. Rows
        // with a null content id are never checked.
        checkedMap.clear();
        if (checked) {
            for (DownloadItem item : items) {
                if (item.getContentId() != null) {
                    checkedMap.put(item.getContentId(), true);
                }
            }
        }
    }

    /**
     * A download event that adds or deletes rows (the others only change a row's state).
     */
    static boolean changesRows(Uri uri) {
        // Matching is by prefix on the string form of deleteUri and setUri. For example, any URI
        // beginning with deleteUri's text counts; every other event is taken as a state change
        // only.
        return uri.toString().startsWith(DownloadUris.deleteUri.toString())
                || uri.toString().startsWith(DownloadUris.setUri.toString());
    }
}
