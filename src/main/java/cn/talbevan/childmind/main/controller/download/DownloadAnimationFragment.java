/*
 * Groups the type 1 downloads into one entry per serial and shows them through
 * DownloadSerialAdapter. loadItems walks the stored rows once. It fetches each serial's row the
 * first time that serial appears and collects the serial's items. Reloads follow resume and any
 * download event that is not progress. A tap either flips a serial's check or opens its episode
 * screen.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.view.View;

import cn.talbevan.childmind.download.services.DownloadUris;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The animation downloads (type 1), one row per serial, the serial with the newest download
 * first. A tap opens the serial's episodes (ActivityLauncher.openAnimationLevelTwo); in edit mode
 * the checked serials' downloads are deleted together.
 */
public class DownloadAnimationFragment extends DownloadListFragment<DownloadSerialAdapter> {

    @Override
    protected DownloadSerialAdapter createAdapter() {
        return new DownloadSerialAdapter(getContext());
    }

    @Override
    protected void loadItems() {
        List<DownloadItem> items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "type='1'");
        // A LinkedHashMap keeps first-seen order, and the backward walk makes that order newest
        // first.
        Map<String, DownloadSerialAdapter.SerialEntry> bySerial = new LinkedHashMap<>();
        if (items != null) {
            // Newest rows last in the table: walk backwards so the serial of the newest comes first.
            for (int i = items.size() - 1; i >= 0; i--) {
                DownloadItem item = items.get(i);
                String serialId = item.getSerialId();
                if (serialId == null) {
                    continue;
                }
                DownloadSerialAdapter.SerialEntry entry = bySerial.get(serialId);
                if (entry == null) {
                    entry = new DownloadSerialAdapter.SerialEntry();
                    entry.serial = FinalDbHelper.getFinalDb().findById(serialId, DownloadSerial.class);
                    // A download whose serial row is missing still gets an entry: a bare serial
                    // holding just its id and type 1.
                    if (entry.serial == null) {
                        entry.serial = new DownloadSerial();
                        entry.serial.setSerialId(serialId);
                        entry.serial.setSerialType(1);
                    }
                    bySerial.put(serialId, entry);
                }
                // Inserting at the front undoes the backward walk, so each serial's items keep
                // table order. For example, rows A1, B1, A2 give serial A first with items [A1,
                // A2], then B.
                entry.items.add(0, item);
            }
        }
        List<DownloadSerialAdapter.SerialEntry> entries = new ArrayList<>(bySerial.values());
        adapter.setEntries(entries);
        // With no serials, edit mode is ended by hand: the adapter leaves it and the bar is
        // hidden.
        if (entries.isEmpty()) {
            showLoadingStateEmpty("您还没有缓存记录");
            adapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            return;
        }
        hideLoadingStateTip();
        refreshCheckState();
    }

    @Override
    protected void onDownloadChanged(Uri uri) {
        // Progress changes no row here; states, new rows and deletions do.
        if (!uri.toString().startsWith(DownloadUris.downloadProcessUri.toString())) {
            loadItems();
        }
    }

    @Override
    protected void onRowClick(int position) {
        DownloadSerialAdapter.SerialEntry entry = adapter.getItem(position);
        if (adapter.isEditMode()) {
            // Checks are keyed by serial id.
            adapter.toggleChecked(entry.serial.getSerialId());
            refreshCheckState();
        } else {
            // The serial travels as JSON, which AnimationLevelTwoActivity decodes from its intent.
            ActivityLauncher.openAnimationLevelTwo(getContext(), entry.serial.toJSONString());
        }
    }
}
