/*
 * Shows one channel's serials in a two-column grid and fetches them from the server in pages of
 * PAGE_SIZE. onCreate reads the channel from the intent, builds the AlbumAdapter and a scroll
 * listener, then requests the first page. Each request asks for start = items already shown, so
 * the adapter's size is the paging cursor. The scroll listener and the reply handler share loading
 * and recordNum: loading blocks overlapping requests, and recordNum stops requests once the total
 * is reached. Game items, if any arrive, open the puzzle screen.
 */
package cn.talbevan.childmind.main.controller.ContentList;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.Content.GameItem;
import cn.talbevan.childmind.model.JsonObj.ContentList.ChannelSerialList;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.json.JSONBean;

/**
 * A channel's serials (ActivityLauncher.openChannelContent: "channelID", "channelType",
 * "channelName"), loaded page by page from URLCenter.getChannelListContent as the list scrolls to
 * its end. A tap opens the serial's cartoon or audio screen.
 */
public class ChannelContentActivity extends BaseActivity implements AlbumAdapter.AlbumItemClickListener {

    static final int PAGE_SIZE = 30;

    int channelId;
    int channelType;
    AlbumAdapter albumAdapter;
    /**
     * Total reported by the server. It stays -1 until the first reply, and hasMore treats -1 as
     * unknown, so the first request always goes out.
     */
    int recordNum = -1;
    /**
     * True while a request is out; the reply clears it before doing anything else.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_channel_content);
        channelId = getIntent().getIntExtra("channelID", 0);
        channelType = getIntent().getIntExtra("channelType", 0);
        String channelName = getIntent().getStringExtra("channelName");
        topNavBarView.navTitleView.setText(StringUtils.isEmpty(channelName) ? "频道" : channelName);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.channel_content_list);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        albumAdapter = new AlbumAdapter(this, channelType, this);
        recyclerView.setAdapter(albumAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page when the last rows come into sight.
                if (layoutManager.findLastVisibleItemPosition() >= albumAdapter.getItemCount() - 2) {
                    // This runs on every scroll step near the end; loadPage drops the call while a
                    // request is out or nothing is left. Example: with 30 items, a last visible
                    // position of 28 or more triggers it.
                    loadPage();
                }
            }
        });
        showLoadingStateLoading();
        loadPage();
    }

    boolean hasMore() {
        // Example: recordNum 45 with 30 shown means more is left; with 45 shown, nothing is.
        return recordNum < 0 || albumAdapter.getCount() < recordNum;
    }

    void loadPage() {
        if (loading || !hasMore()) {
            return;
        }
        loading = true;
        // Offset of the next page, captured for the reply so it can tell a first page (0) from a
        // later one.
        final int start = albumAdapter.getCount();
        HttpUnit unit = new HttpUnit();
        unit.put("filter_age_type", 0);
        unit.put("channel_id", channelId);
        unit.put("channel_type", channelType);
        unit.put("start", start);
        unit.put("limit", PAGE_SIZE);
        ContentHttpHelper.requestGet(URLCenter.getChannelListContent(), unit, new JsonBeanHttpResponseHandler(ChannelSerialList.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                loading = false;
                // The reply can arrive after the screen is closing, and then nothing is shown.
                // Because loading was already cleared, the flag does not stay stuck.
                if (isFinishing()) {
                    return;
                }
                ChannelSerialList list = (ChannelSerialList) bean;
                if (list == null) {
                    // A failed first page swaps the list for the warning state, from which onRetry
                    // starts again. A failed later page only shows a toast and keeps the items
                    // already shown.
                    if (start == 0) {
                        showLoadingStateDataWarning();
                    } else {
                        ToastHelper.showNetworkError(msg);
                    }
                    return;
                }
                // Taken fresh from every reply, so the stopping point follows the server's latest
                // total.
                recordNum = list.getRecordCount();
                int count = list.getItems() != null ? list.getItems().size() : 0;
                if (count == 0) {
                    // Nothing more to come, whatever the total says.
                    recordNum = albumAdapter.getCount();
                }
                albumAdapter.addItems(list.getItems());
                // Reached only when the first page came back with no items, because later pages
                // add to a non-empty list.
                if (albumAdapter.getCount() == 0) {
                    showLoadingStateEmpty("暂无内容");
                } else {
                    hideLoadingStateTip();
                }
            }
        }, start == 0 ? 6 : 0);
    }

    @Override
    public void onRetry() {
        // Requests again from the current count; after a failed first page that count is 0, so
        // page one is asked for again.
        showLoadingStateLoading();
        loadPage();
    }

    @Override
    public void onGameItemClick(Object item, String setID) {
        if (item instanceof GameItem) {
            GameItem gameItem = (GameItem) item;
            // Any other item type is ignored; the setID from the adapter is not used here.
            ActivityLauncher.openPuzzle(this, gameItem.id, gameItem.video);
        }
    }
}
