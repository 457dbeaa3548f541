/*
 * Gives the download tabs their shared list behaviour: inflation, edit mode, select all and
 * delete. Views are bound in onCreateContentView, the adapter is made in onCreated, and loadItems
 * runs on every onResume. The download listener is registered on the first resume and removed in
 * onDestroy. Events reach onDownloadChanged only while the adapter and view exist. A delete goes
 * through ChapterDownloader, clears the checks and reloads.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.model.download.DownloadItem;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.List;

/**
 * A tab of DownloadActivity in the layout of DownloadAudioFragment (fragment_download_audio): a
 * list reloaded on resume and on ChapterDownloader's events, whose edit mode shows the bottom bar
 * with select all (btn_check, img_check) and "删除(n)" (btn_del). Subclasses give the adapter and
 * the rows.
 */
public abstract class DownloadListFragment<A extends BaseAdapter & DownloadListFragment.EditableAdapter> extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadEventListener.Target {

    private ListView listView;
    private ImageView checkAllImage;
    private Button deleteButton;
    /**
     * Protected so subclasses can hide it when their list empties.
     */
    protected View bottomBar;

    /**
     * Null until onCreated; onResume and toggleEditMode check for that.
     */
    protected A adapter;
    private DownloadEventListener listener;

    /** An adapter's edit mode and selection. */
    interface EditableAdapter {
        boolean isEditMode();

        void setEditMode(boolean editMode);

        int countChecked();

        /** Checks every row, or none; redraws. */
        void setAllChecked(boolean checked);

        /** The download rows of the checked rows. */
        List<DownloadItem> getCheckedItems();
    }

    /**
     * Called once, in onCreated.
     */
    protected abstract A createAdapter();

    /** A tap on a row: in edit mode it checks or unchecks the row. */
    protected abstract void onRowClick(int position);

    /** Reads the list from the database again; the adapter exists. */
    protected abstract void loadItems();

    /** A download event while the list shows. */
    protected abstract void onDownloadChanged(Uri uri);

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download_audio, container, false);
        bottomBar = rootView.findViewById(R.id.content_bottom_view);
        listView = (ListView) rootView.findViewById(R.id.listView);
        checkAllImage = (ImageView) rootView.findViewById(R.id.img_check);
        deleteButton = (Button) rootView.findViewById(R.id.btn_del);
        rootView.findViewById(R.id.btn_check).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    protected void onCreated() {
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before onCreated there's no adapter and nothing to load.
        if (adapter != null) {
            loadItems();
        }
        // Registered once, on the first resume, and kept across pauses; later resumes reuse it.
        if (listener == null) {
            listener = new DownloadEventListener(this);
            ChapterDownloader.addListener(listener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChapterDownloader.removeListener(listener);
    }

    public void toggleEditMode() {
        if (adapter == null) {
            return;
        }
        boolean edit = !adapter.isEditMode();
        // Refuses to enter edit mode with no rows; leaving edit mode always works.
        if (edit && adapter.getCount() == 0) {
            return;
        }
        adapter.setEditMode(edit);
        bottomBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        refreshCheckState();
    }

    protected void refreshCheckState() {
        // The shared helper gets the checked and total counts, for example 3 and 3, for the
        // check-all image and the delete button.
        DownloadRowActions.refreshCheckState(checkAllImage, deleteButton, adapter.countChecked(), adapter.getCount());
    }

    @Override
    public void onDownloadEvent(Uri uri) {
        // Events can arrive before the adapter exists or after the view is gone; those are
        // ignored.
        if (adapter != null && getView() != null) {
            onDownloadChanged(uri);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        onRowClick(position);
        NBSEventTraceEngine.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btn_check:
                // Selects all unless every row is already checked, in which case it clears them.
                adapter.setAllChecked(adapter.countChecked() != adapter.getCount());
                refreshCheckState();
                break;
            case R.id.btn_del:
                if (adapter.countChecked() > 0) {
                    // The checked items are read before the checks are cleared; clearing first
                    // would leave nothing to delete.
                    ChapterDownloader.deleteDownloads(adapter.getCheckedItems());
                    adapter.setAllChecked(false);
                    loadItems();
                }
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }
}
