/*
 * Fetches a serial's detail and then its chapter list over HTTP, and shows each chapter with its
 * download state read live from the database. The two requests run in sequence: loadChapters
 * starts only after the detail arrives, because downloadChapter passes both serialDetail and
 * chapterList. Row state is not cached; each getView looks up the chapter's DownloadItem, so
 * download events and onResume just redraw. Failed or empty responses switch to the base class's
 * error or empty tip, and onRetry starts over with the detail.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.StorageUtils;
import cn.talbevan.utils.json.JSONBean;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * A serial's chapters to download (opened by ActivityLauncher.openDownloadChapterList with
 * "serialType" and "serialID"): each row shows the chapter's download state, and its button
 * downloads it through ChapterDownloader (or resumes a paused one).
 */
public class DownloadChapterListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DownloadEventListener.Target {

    /**
     * 0 when the intent lacks the extra.
     */
    private int serialType;
    private String serialId;
    /**
     * Set by the first request; null until that request succeeds.
     */
    private SerialDetail serialDetail;
    private ChapterList chapterList;

    private ListView listView;
    private ChapterAdapter adapter;
    private DownloadEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // serialType defaults to 0, and serialId may be null; loadData handles a missing id.
        serialType = getIntent().getIntExtra("serialType", 0);
        serialId = getIntent().getStringExtra("serialID");

        enableNavBar = true;
        setContentView(R.layout.activity_download_chapter_list);
        topNavBarView.navTitleView.setText("选择缓存");

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ChapterAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listener = new DownloadEventListener(this);
        ChapterDownloader.addListener(listener);

        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads may have changed while the screen was away; redrawn rows read their state
        // again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChapterDownloader.removeListener(listener);
    }

    @Override
    public void onDownloadEvent(Uri uri) {
        if (!isFinishing()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();
        loadData();
    }

    private HttpUnit serialParams() {
        HttpUnit params = new HttpUnit();
        params.put("serial_id", serialId);
        // Both requests send the same two parameters.
        params.put("serial_type", serialType);
        return params;
    }

    /**
     * The serial's detail, then its chapters.
     */
    private void loadData() {
        // With no id there is nothing to ask for, so the empty tip shows and no request is sent.
        if (TextUtils.isEmpty(serialId)) {
            showLoadingStateEmpty("没有可缓存的内容");
            return;
        }
        showLoadingStateLoading();
        ContentHttpHelper.requestGet(URLCenter.getSerialDetail(), serialParams(), new JsonBeanHttpResponseHandler(SerialDetail.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // The response may land after the screen has closed; it is ignored then.
                if (isFinishing()) {
                    return;
                }
                if (bean == null) {
                    showDataErrorStateTip();
                    return;
                }
                serialDetail = (SerialDetail) bean;
                // A missing id or type in the response is filled from the intent, so later uses of
                // serialDetail have both.
                if (serialDetail.serialID == null) {
                    serialDetail.serialID = serialId;
                }
                if (serialDetail.serialType == 0) {
                    serialDetail.serialType = serialType;
                }
                if (!TextUtils.isEmpty(serialDetail.getTitle())) {
                    topNavBarView.navTitleView.setText(serialDetail.getTitle());
                }
                // This is the only call of loadChapters, so chapterList is never set without
                // serialDetail.
                loadChapters();
            }
        }, 0);
    }

    private void loadChapters() {
        ContentHttpHelper.requestGet(URLCenter.getChapterList(), serialParams(), new JsonBeanHttpResponseHandler(ChapterList.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                if (isFinishing()) {
                    return;
                }
                if (bean == null) {
                    showDataErrorStateTip();
                    return;
                }
                chapterList = (ChapterList) bean;
                // An empty or missing list shows the empty tip. The adapter is redrawn in both
                // cases.
                if (chapterList.items == null || chapterList.items.isEmpty()) {
                    showLoadingStateEmpty("没有可缓存的内容");
                } else {
                    hideLoadingStateTip();
                }
                adapter.notifyDataSetChanged();
            }
        }, 0);
    }

    private void downloadChapter(ChapterItem chapter) {
        // Only a finished download is refused, with a toast. Any other stored state, or no record
        // at all, is passed to ChapterDownloader.download.
        DownloadItem item = FinalDbHelper.getFinalDb().findById(chapter.contentID, DownloadItem.class);
        if (item != null && item.getState() == DownloadItem.STATE_DONE) {
            ToastHelper.show("已经缓存过了");
            return;
        }
        ChapterDownloader.download(chapter, serialDetail, chapterList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSEventTraceEngine.onItemClickEnter(view, position, this);
        // A row tap does the same as the row's button, and it also reaches rows whose button is
        // disabled.
        downloadChapter(adapter.getItem(position));
        NBSEventTraceEngine.onItemClickExit();
    }

    private class ChapterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero until the chapters load, so the list stays empty during the detail request.
            return chapterList == null || chapterList.items == null ? 0 : chapterList.items.size();
        }

        @Override
        public ChapterItem getItem(int position) {
            // The list only asks for positions below getCount, so chapterList is set by then.
            return chapterList.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_download_chapter, parent, false);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.title);
            TextView stateView = (TextView) convertView.findViewById(R.id.progress);
            TextView button = (TextView) convertView.findViewById(R.id.btn_download);

            final ChapterItem chapter = getItem(position);
            // Uses the server's index when it is positive, otherwise the 1-based position. For
            // example, index 0 at position 4 shows "5. ".
            int index = chapter.index > 0 ? chapter.index : position + 1;
            titleView.setText(index + ". " + (chapter.getTitle() != null ? chapter.getTitle() : ""));

            // A chapter without a content id has no download record and shows the plain "缓存"
            // button.
            DownloadItem item = chapter.contentID == null ? null
                    : FinalDbHelper.getFinalDb().findById(chapter.contentID, DownloadItem.class);
            String state;
            String action;
            boolean enabled;
            // The states are checked in order: no record, done, downloading, waiting. Any other
            // state is treated as paused and can be continued.
            if (item == null) {
                state = "";
                action = "缓存";
                enabled = true;
            } else if (item.getState() == DownloadItem.STATE_DONE) {
                state = "已缓存：" + StorageUtils.sizeToStr(item.getFilesize());
                action = "已缓存";
                enabled = false;
            } else if (item.getState() == DownloadItem.STATE_DOWNLOADING) {
                // Progress against the total is shown only when the total size is known; with a
                // zero total the text is just "缓存中".
                state = item.getFilesize() > 0 ? "缓存中：" + StorageUtils.sizeToStr(item.getDownloadSize())
                        + "/" + StorageUtils.sizeToStr(item.getFilesize()) : "缓存中";
                action = "缓存中";
                enabled = false;
            } else if (item.getState() == DownloadItem.STATE_WAITING) {
                state = "等待缓存";
                action = "等待";
                enabled = false;
            } else {
                state = "已暂停";
                action = "继续";
                enabled = true;
            }
            stateView.setText(state);
            button.setText(action);
            button.setEnabled(enabled);
            // A new listener is set on each bind, because recycled rows move between chapters.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    downloadChapter(chapter);
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            return convertView;
        }
    }
}
