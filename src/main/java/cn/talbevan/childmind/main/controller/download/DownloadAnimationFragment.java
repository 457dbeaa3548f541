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
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The animation downloads (type 1), one row per serial, the serial with the newest download
 * first. A tap opens the serial's episodes (ActivityLauncher.openAnimationLevelTwo); in edit mode
 * the checked serials' downloads are deleted together.
 */
public class DownloadAnimationFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private ImageView checkAllImage;
    private Button deleteButton;
    private View bottomBar;

    private DownloadSerialAdapter adapter;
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
        adapter = new DownloadSerialAdapter(getContext());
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
        List<DownloadItem> items = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class, "type='1'");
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
                    if (entry.serial == null) {
                        entry.serial = new DownloadSerial();
                        entry.serial.setSerialId(serialId);
                        entry.serial.setSerialType(1);
                    }
                    bySerial.put(serialId, entry);
                }
                entry.items.add(0, item);
            }
        }
        List<DownloadSerialAdapter.SerialEntry> entries = new ArrayList<>(bySerial.values());
        adapter.setEntries(entries);
        if (entries.isEmpty()) {
            showLoadingStateEmpty("您还没有缓存记录");
            adapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            return;
        }
        hideLoadingStateTip();
        refreshCheckState();
    }

    private void refreshCheckState() {
        DownloadRowActions.refreshCheckState(checkAllImage, deleteButton, adapter.countChecked(), adapter.getCount());
    }

    void onDownloadEvent(Uri uri) {
        // Progress changes no row here; states, new rows and deletions do.
        if (adapter != null && !uri.toString().startsWith(DownloadUris.downloadProcessUri.toString())) {
            loadItems();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        DownloadSerialAdapter.SerialEntry entry = adapter.getItem(position);
        if (adapter.isEditMode()) {
            adapter.toggleChecked(entry.serial.getSerialId());
            refreshCheckState();
        } else {
            ActivityLauncher.openAnimationLevelTwo(getContext(), entry.serial.toJSONString());
        }
        NBSEventTraceEngine.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btn_check:
                adapter.setAllChecked(adapter.countChecked() != adapter.getCount());
                refreshCheckState();
                break;
            case R.id.btn_del:
                if (adapter.countChecked() > 0) {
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

    static class DownloadListener extends DownloadServiceListener {
        private final WeakReference<DownloadAnimationFragment> fragmentRef;

        DownloadListener(DownloadAnimationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadEvent(boolean res, Uri uri) {
            DownloadAnimationFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                try {
                    fragment.onDownloadEvent(uri);
                } catch (Exception e) {
                    Log.e("DownloadAnimation", "download event: " + e);
                }
            }
        }
    }
}
