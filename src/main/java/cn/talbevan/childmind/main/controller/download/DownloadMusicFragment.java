package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.download.services.DownloadServiceListener;
import cn.talbevan.childmind.download.services.DownloadUris;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The nursery-rhyme downloads (DownloadItem rows with type 2), newest first, drawn by
 * DownloadMusicAdapter; the same edit mode, select-all and delete as DownloadAudioFragment.
 */
public class DownloadMusicFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private ImageView checkAllImage;
    private Button deleteButton;
    private View bottomBar;

    private DownloadMusicAdapter adapter;
    private DownloadListener listener;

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
        adapter = new DownloadMusicAdapter(getContext());
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
        if (listener == null) {
            listener = new DownloadListener(this);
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
        if (edit && adapter.getCount() == 0) {
            return;
        }
        adapter.setEditMode(edit);
        bottomBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        refreshCheckState();
    }

    public void loadItems() {
        if (adapter == null) {
            return;
        }
        List<DownloadItem> items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "type='2'");
        if (items == null || items.isEmpty()) {
            showLoadingStateEmpty("您还没有缓存记录");
            adapter.setItems(new ArrayList<DownloadItem>());
            adapter.setEditMode(false);
            adapter.clearChecked();
            bottomBar.setVisibility(View.GONE);
            return;
        }
        hideLoadingStateTip();
        Collections.reverse(items);
        adapter.setItems(items);
        adapter.retainChecked(items);
        adapter.notifyDataSetChanged();
        refreshCheckState();
    }

    private void deleteChecked() {
        List<DownloadItem> checkedList = new ArrayList<>();
        for (DownloadItem item : adapter.getItems()) {
            if (adapter.isChecked(item.getContentId())) {
                checkedList.add(item);
            }
        }
        ChapterDownloader.deleteDownloads(checkedList);
        adapter.clearChecked();
        loadItems();
    }

    private void refreshCheckState() {
        DownloadRowActions.refreshCheckState(checkAllImage, deleteButton, adapter.countChecked(), adapter.getCount());
    }

    void onDownloadEvent(Uri uri) {
        if (adapter == null) {
            return;
        }
        if (uri.toString().startsWith(DownloadUris.deleteUri.toString())
                || uri.toString().startsWith(DownloadUris.setUri.toString())) {
            loadItems();
        } else {
            // Rows re-read their state from the database when drawn.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        DownloadItem item = (DownloadItem) adapter.getItem(position);
        if (adapter.isEditMode()) {
            adapter.putChecked(item.getContentId(), !adapter.isChecked(item.getContentId()));
            adapter.notifyDataSetChanged();
            refreshCheckState();
        } else {
            DownloadRowActions.onRowTap(getContext(), FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class));
        }
        NBSEventTraceEngine.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btn_check:
                if (adapter.countChecked() == adapter.getCount()) {
                    adapter.clearChecked();
                } else {
                    for (DownloadItem item : adapter.getItems()) {
                        adapter.putChecked(item.getContentId(), true);
                    }
                }
                adapter.notifyDataSetChanged();
                refreshCheckState();
                break;
            case R.id.btn_del:
                if (adapter.countChecked() > 0) {
                    deleteChecked();
                }
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    static class DownloadListener extends DownloadServiceListener {
        private final WeakReference<DownloadMusicFragment> fragmentRef;

        DownloadListener(DownloadMusicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadEvent(boolean res, Uri uri) {
            DownloadMusicFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                try {
                    fragment.onDownloadEvent(uri);
                } catch (Exception e) {
                    Log.e("DownloadMusicFragment", "download event: " + e);
                }
            }
        }
    }
}
