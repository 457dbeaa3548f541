/*
 * Loads one serial's downloaded episodes from the database and keeps them in step with
 * ChapterDownloader. onCreate decodes the serial from the intent and prefers the stored copy. It
 * then builds the nav bar and the list, and registers a DownloadEventListener that onDestroy
 * removes. Each onResume and each row-changing event rebuilds the list through loadItems.
 * setEditMode switches edit mode, the bottom bar and the nav text together. Deletions go to
 * ChapterDownloader, and the list is then read again.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One animation serial's downloaded episodes (opened by ActivityLauncher.openAnimationLevelTwo
 * with the serial as "SerialJson"), in episode order, drawn by DownloadLevelTwoAdapter. A finished
 * episode plays, others pause / resume; "编辑" selects and deletes.
 */
public class AnimationLevelTwoActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadEventListener.Target {

    /**
     * Starts from the intent extra, and is replaced by the database row with the same serial id
     * when one exists.
     */
    private DownloadSerial serial;
    private ListView listView;
    private ImageView checkAllImage;
    private Button deleteButton;
    private View bottomBar;
    private TextView editButton;

    private DownloadLevelTwoAdapter adapter;
    private DownloadEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serial = DownloadSerial.fromJSONString(getIntent().getStringExtra("SerialJson"));
        // Without a serial id nothing can be queried, so the screen closes before any view or
        // listener is set up.
        if (serial == null || serial.getSerialId() == null) {
            finish();
            return;
        }
        // When the database row exists it replaces the decoded one, so the title and other fields
        // come from storage.
        DownloadSerial stored = FinalDbHelper.getFinalDb().findById(serial.getSerialId(), DownloadSerial.class);
        if (stored != null) {
            serial = stored;
        }

        enableNavBar = true;
        setContentView(R.layout.activity_animation_level_two);
        topNavBarView.navTitleView.setText(serial.getTitle() != null ? serial.getTitle() : "我的缓存");
        editButton = DownloadActivity.createNavTextButton(this, topNavBarView.navRightView);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                toggleEditMode();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        bottomBar = findViewById(R.id.content_bottom_view);
        listView = (ListView) findViewById(R.id.listView);
        checkAllImage = (ImageView) findViewById(R.id.img_check);
        deleteButton = (Button) findViewById(R.id.btn_del);
        findViewById(R.id.btn_check).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        adapter = new DownloadLevelTwoAdapter(this);
        listView.setAdapter(adapter);

        listener = new DownloadEventListener(this);
        ChapterDownloader.addListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is null only when onCreate returned early; then there is nothing to load.
        if (adapter != null) {
            loadItems();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChapterDownloader.removeListener(listener);
    }

    private void toggleEditMode() {
        // Entering edit mode on an empty list is refused; leaving edit mode is always allowed.
        boolean edit = !adapter.isEditMode();
        if (edit && adapter.getCount() == 0) {
            return;
        }
        setEditMode(edit);
    }

    private void setEditMode(boolean edit) {
        adapter.setEditMode(edit);
        // DownloadLevelTwoAdapter.setEditMode does not redraw.
        adapter.notifyDataSetChanged();
        bottomBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        editButton.setText(edit ? "完成" : "编辑");
        // The check-all image and the delete button are recomputed, since the bar has just
        // appeared or hidden.
        refreshCheckState();
    }

    private void loadItems() {
        // Only type 1 rows of this serial are read. They are copied into a new ArrayList, so the
        // sort works on a list owned here.
        List<DownloadItem> items = new ArrayList<>(FinalDbHelper.getFinalDb().findAllByWhere(
                DownloadItem.class, "type=1 and serialId=?", null, serial.getSerialId()));
        Collections.sort(items, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem a, DownloadItem b) {
                // Sorts by ascending chapter index, so indexes 3, 1, 2 become 1, 2, 3.
                // Collections.sort is stable, so ties keep their database order.
                return a.getChapterIndex() < b.getChapterIndex() ? -1 : a.getChapterIndex() == b.getChapterIndex() ? 0 : 1;
            }
        });
        adapter.retainChecked(items);
        adapter.setItems(items);
        // An empty list, for example after every episode has been deleted, also leaves edit mode,
        // so the bottom bar and the "完成" text don't linger.
        if (items.isEmpty()) {
            showLoadingStateEmpty("您还没有缓存记录");
            if (adapter.isEditMode()) {
                setEditMode(false);
            }
            return;
        }
        hideLoadingStateTip();
        refreshCheckState();
    }

    private void refreshCheckState() {
        DownloadRowActions.refreshCheckState(checkAllImage, deleteButton, adapter.countChecked(), adapter.getCount());
    }

    @Override
    public void onDownloadEvent(Uri uri) {
        // Events can arrive while the screen is closing; they are dropped then.
        if (isFinishing()) {
            return;
        }
        // When DownloadRowActions.changesRows reports changed rows, the list is queried again;
        // otherwise the current rows are only redrawn.
        if (DownloadRowActions.changesRows(uri)) {
            loadItems();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        DownloadItem item = (DownloadItem) adapter.getItem(position);
        if (adapter.isEditMode()) {
            // In edit mode a tap flips the row's check, which is keyed by content id.
            adapter.putChecked(item.getContentId(), !adapter.isChecked(item.getContentId()));
            adapter.notifyDataSetChanged();
            refreshCheckState();
        } else {
            // The row is read again from the database, so the tap acts on its current stored state
            // rather than on the adapter's copy.
            DownloadRowActions.onRowTap(this, FinalDbHelper.getFinalDb().findById(item.getContentId(), DownloadItem.class));
        }
        NBSEventTraceEngine.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.btn_check:
                // Selects all when not every row is checked, otherwise clears all. For example, 2
                // of 5 checked selects all five.
                DownloadRowActions.setAllChecked(adapter.getItems(), adapter.checkedMap, adapter.countChecked() != adapter.getCount());
                adapter.notifyDataSetChanged();
                refreshCheckState();
                break;
            case R.id.btn_del:
                // Delete does nothing when no row is checked. After deleting, the checks are
                // cleared before loadItems, so none refer to removed rows.
                if (adapter.countChecked() > 0) {
                    ChapterDownloader.deleteDownloads(DownloadRowActions.checkedItems(adapter.getItems(), adapter.checkedMap));
                    adapter.clearChecked();
                    loadItems();
                }
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }
}
