/*
 * Lists the nursery-rhyme downloads, those stored with type '2', in MusicAdapter, and keeps the
 * list in step with download events. loadItems rebuilds the rows from the database.
 * onDownloadChanged reloads them only when rows were added or deleted, and otherwise just redraws.
 * onRowClick toggles a row's check in edit mode and otherwise hands the stored row to
 * DownloadRowActions.onRowTap. The selection lives in the adapter's checkedMap, keyed by content
 * id, and refreshCheckState keeps the bottom bar's counts in line with it.
 */
package cn.talbevan.childmind.main.controller.download;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The nursery-rhyme downloads (DownloadItem rows with type 2), newest first, drawn by
 * DownloadMusicAdapter; the same edit mode, select-all and delete as DownloadAudioFragment.
 */
public class DownloadMusicFragment extends DownloadListFragment<DownloadMusicFragment.MusicAdapter> {

    @Override
    protected MusicAdapter createAdapter() {
        return new MusicAdapter(getContext());
    }

    @Override
    protected void loadItems() {
        // Only rows whose type column is '2' are read; a null result is treated the same as an
        // empty list.
        List<DownloadItem> items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "type='2'");
        if (items == null || items.isEmpty()) {
            // With no rows the list is emptied, edit mode is left, any selection is dropped and
            // the bottom bar is hidden, so no delete can run against rows that no longer exist.
            showLoadingStateEmpty("您还没有缓存记录");
            adapter.setItems(new ArrayList<DownloadItem>());
            adapter.setEditMode(false);
            adapter.clearChecked();
            bottomBar.setVisibility(View.GONE);
            return;
        }
        hideLoadingStateTip();
        // Reversed in place, so the rows are shown in the opposite order to the one the query
        // returns.
        Collections.reverse(items);
        adapter.setItems(items);
        // Checks for content ids that are no longer listed are dropped before refreshCheckState
        // counts them, so the "删除(n)" number matches the visible rows.
        adapter.retainChecked(items);
        adapter.notifyDataSetChanged();
        refreshCheckState();
    }

    @Override
    protected void onDownloadChanged(Uri uri) {
        if (DownloadRowActions.changesRows(uri)) {
            loadItems();
        } else {
            // Rows re-read their state from the database when drawn.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRowClick(int position) {
        DownloadItem item = (DownloadItem) adapter.getItem(position);
        if (adapter.isEditMode()) {
            adapter.putChecked(item.getContentId(), !adapter.isChecked(item.getContentId()));
            adapter.notifyDataSetChanged();
            refreshCheckState();
        } else {
            // The row is read again by its content id, so the tap acts on the state now stored
            // rather than the adapter's copy; a missing row comes back null and onRowTap ignores
            // it.
            DownloadRowActions.onRowTap(getContext(), FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class));
        }
    }

    /**
     * Adds select-all and the checked rows to DownloadMusicAdapter through the inherited
     * checkedMap, which is keyed by content id.
     */
    static class MusicAdapter extends DownloadMusicAdapter implements DownloadListFragment.EditableAdapter {

        MusicAdapter(Context context) {
            super(context);
        }

        @Override
        public void setAllChecked(boolean checked) {
            DownloadRowActions.setAllChecked(getItems(), checkedMap, checked);
            notifyDataSetChanged();
        }

        @Override
        public List<DownloadItem> getCheckedItems() {
            return DownloadRowActions.checkedItems(getItems(), checkedMap);
        }
    }
}
