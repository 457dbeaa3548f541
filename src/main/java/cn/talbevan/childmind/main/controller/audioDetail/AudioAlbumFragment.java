/*
 * Shows the albums of the audio channel in AudioActivity.channelId in a grid and lets the user
 * pick one to play. A root BaseRecyclerAdapter combines an icon section for the recent, favourite
 * and download lists with a paged album section, laid out in one six-span grid. Album data and the
 * selection are kept in static fields, so reopening for the same channel reuses the loaded list
 * and scrolls to the selected album instead of fetching it again. Choosing an album or icon writes
 * a serial id into the activity and reloads its player fragment. Pages of 30 are fetched on
 * pull-up while fewer albums than the server's record count are loaded.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseRecyclerAdapter;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.base.adapter.ContentViewHolder;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.base.controller.ChapterSelectionListener;
import cn.talbevan.childmind.main.controller.HomeRecommend.RecommendIcon3XAdapter;
import cn.talbevan.childmind.model.JsonObj.ContentList.ChannelSerialList;
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialList;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.view.CircleTextImageView;
import cn.talbevan.utils.view.ptr.NpaGridLayoutManager;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class AudioAlbumFragment extends BaseFragment implements ChapterSelectionListener, PtrRecyclerView.OnLoadMoreListener {
    /**
     * The channel whose albums are held in channelList; it is compared with
     * AudioActivity.channelId to decide whether the static list can be reused.
     */
    public static int loadedChannelId = -1;

    /**
     * Shared across fragment instances; items is replaced with a new list when the channel
     * changes, and each loaded page is appended to it.
     */
    public static ChannelSerialList channelList = new ChannelSerialList();
    /**
     * Compared by reference when rows are bound to draw the selected border, so it must be an
     * object taken from channelList.items.
     */
    public static SerialItem selectedItem;
    public AudioActivity activity;
    RecommendIcon3XAdapter iconAdapter;    // 辅助按钮的adapter
    AudioAlbumAdapter albumAdapter;        // 专辑adapter
    BaseRecyclerAdapter adapter;        // 跟adapter，包含两个子 adapter
    @BindView(R.id.ptrRecyclerView)
    protected PtrRecyclerView ptrRecyclerView;
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_audio_list_select, parent, false);
    }

    @Override
    protected void onCreated() {
        // The cast requires the fragment to be hosted by an AudioActivity.
        activity = (AudioActivity) getActivity();

        setupRecycler();
        // There are three cases. A new channel clears the selection and the list and loads from
        // start 0, the same channel with an empty list loads again, and otherwise the cached list
        // is shown and scrolled to the selection. With channelId -1, nothing is loaded.
        if (AudioActivity.channelId != -1) {
            if (loadedChannelId != AudioActivity.channelId) {
                showLoadingStateLoading();

                // Recorded before the request returns, so a fragment re-created for this channel
                // during the load takes the same-channel branch.
                loadedChannelId = AudioActivity.channelId;

                selectedItem = null;
                channelList.items = new ArrayList<>();
                loadChannelList();
            } else {
                if (channelList.items.size() == 0) {
                    showLoadingStateLoading();
                    loadChannelList();
                } else {
                    scrollToSelected();
                }
            }
        }
    }

    private void scrollToSelected() {
        if (channelList.items != null && selectedItem != null) {
            int index = channelList.items.indexOf(selectedItem);
            // Album rows follow the icon items in the root adapter, so the album index is offset
            // by startPosition; for example, with startPosition 3, album index 4 scrolls to grid
            // position 7.
            ptrRecyclerView.getRefreshableView().smoothScrollToPosition(index + albumAdapter.startPosition); // startPosition是前面一个的个数
        }
    }

    private void setupRecycler() {
        adapter = new BaseRecyclerAdapter(ptrRecyclerView.getRefreshableView());
        // The grid has six spans per row, and the lookup below asks the root adapter how many
        // spans each position takes, so the icon and album sections can lay out differently in one
        // grid.
        adapter.spanCount = 6;
        iconAdapter = new RecommendIcon3XAdapter(getContext());
        iconAdapter.itemSelectionListener = this;
        iconAdapter.setItemSpacing(ScreenUtils.dipToPx(5.0F));
        adapter.addAdapter(iconAdapter);
        albumAdapter = new AudioAlbumAdapter(getContext());
        adapter.addAdapter(albumAdapter);


        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getContext(), adapter.spanCount);
        ptrRecyclerView.getRefreshableView().setLayoutManager(layoutManager);
        ptrRecyclerView.getRefreshableView().setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });

        // Sections are prepared once both child adapters have been added.
        adapter.prepareSections();
        ptrRecyclerView.getRefreshableView().setAdapter(adapter);
        // This fragment is registered as the load-more listener on both the adapter and the
        // pull-to-refresh view.
        adapter.setOnLoadMoreListener(this);
        ptrRecyclerView.setAutoLoadMoreListener(this);
    }

    public void loadChannelList() {
        // The isLoading flag prevents overlapping requests; it is set here and cleared in the
        // response callback.
        if (isLoading == false) {
            isLoading = true;
            HttpUnit unit = new HttpUnit();
            unit.put("filter_age_type", 0);
            unit.put("channel_id", AudioActivity.channelId);
            unit.put("channel_type", 3);
            // The offset is the number of albums already held, so each page continues where the
            // list ends; with 30 loaded, the next request asks for start 30 and limit 30.
            int start = albumAdapter.getContentItemCount();
            unit.put("start", start);
            unit.put("limit", 30);
            ContentHttpHelper.requestGet(URLCenter.getChannelListContent(), unit, new JsonBeanHttpResponseHandler(ChannelSerialList.class) {
                @Override
                public void onResult(JsonBeanHttpResponseHandler httpClient, JSONBean bean, ResultJBean result, String error) {
                    onChannelListResult(httpClient, (ChannelSerialList) bean, result, error);
                }

                public void onChannelListResult(JsonBeanHttpResponseHandler httpClient, ChannelSerialList serialList, ResultJBean result, String error) {
                    // Cleared on every response, whether it succeeded or failed, so the next
                    // pull-up can load again.
                    AudioAlbumFragment.this.isLoading = false;
                    onListLoaded(serialList, error);
                }
            }, start == 0 ? 6 : 0);
        }
    }

    public void onListLoaded(SerialList serialList, String error) {
        // Results that arrive after the activity has begun finishing are ignored.
        if (activity.isFinishing()) return;
        hideLoadingStateTip();
        // A non-empty page appends its items and stores the record count used by hasMore. An empty
        // or failed page shows the empty or error state only when no albums are loaded, so a
        // failed later page leaves the list visible.
        if (serialList != null && serialList.getItems() != null && serialList.getItems().size() > 0) {
            this.channelList.recordNum = serialList.getRecordCount();
            this.channelList.items.addAll(serialList.getItems());
            adapter.notifyContentChanged();
        } else if (albumAdapter.getContentItemCount() == 0) {
            if (error == null) showLoadingStateEmpty(null);
            else showDataErrorStateTip();
        }
        // The pull-up or refresh indicator is always ended here, whatever the result.
        ptrRecyclerView.onRefreshComplete();
    }

    /**
     * Remembers the album, points the activity at its serial and reloads the player;
     * notifyDataSetChanged rebinds the rows so the border moves to the new selection.
     */
    public void onAlbumSelected(SerialItem album) {
        selectedItem = album;
        activity.serialId = album.serialID;
        activity.refreshPlayerFragment();
        activity.playerFragment.reload();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasMore() {
        // More pages exist while the loaded count is below the server's record count; for example,
        // 30 of 75 gives true and 75 of 75 gives false.
        return !isFinishing() && albumAdapter.getContentItemCount() < channelList.getRecordCount();
    }

    @Override
    public void onRetry() {
        // Shows the loading state again before retrying from the current offset.
        showLoadingStateLoading();
        loadChannelList();
    }

    @Override
    public void onPullUpToLoadMore(PtrRecyclerView ptrRecyclerView) {
        if (isLoading == false) {
            loadChannelList();
        }
    }

    @Override
    public void onRecommendItemSelected(Object data, String name) {
        if (data instanceof RecommendIcon3XAdapter.RecommendIconEntry) {
            RecommendIcon3XAdapter.RecommendIconEntry iconEntry = (RecommendIcon3XAdapter.RecommendIconEntry) data;
            if (iconEntry.type == 0) { //最近记录
                activity.serialId = "MyRcordSerialID";
                activity.refreshPlayerFragment();
                activity.playerFragment.reload();
            } else if (iconEntry.type == 1) { //收藏
                activity.serialId = "MyFavSerialID";
                activity.refreshPlayerFragment();
                activity.playerFragment.reload();

            } else if (iconEntry.type == 2) { //下载
                activity.serialId = "MyDownSerialID";
                activity.refreshPlayerFragment();
                activity.playerFragment.reload();
            }
        }
    }

    public class AudioAlbumAdapter extends BaseSectionRecyclerAdapter {
        public AudioAlbumAdapter(Context context) {
            super(context);
            columnCount = 2;              // 每行 2 个
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
            View view = mLayoutInflater.inflate(R.layout.item_animation_album, parent, false);
            final AudioAlbumVC holder = new AudioAlbumVC(view);
            // The album is read from the tag set at bind time, so this listener, created once per
            // holder, always sees the album the row currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    SerialItem album = (SerialItem) v.getTag(R.id.ptr_item_tag_id);
                    onAlbumSelected(album);
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            return holder;
        }

        @Override
        public int getContentItemCount() {
            // Returns 0 when items is null, which also makes the first request use start 0.
            return channelList.items != null ? channelList.items.size() : 0;
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AudioAlbumVC) {
                AudioAlbumVC vc = (AudioAlbumVC) holder;
                SerialItem album = channelList.items.get(position);
                vc.itemView.setTag(R.id.ptr_item_tag_id, album);         // 用于item的其他事件响应
                bindItemBackground(position, vc);         // 用于打底板

                // Every row sets its border width, 10 for the selected album and 0 otherwise, so a
                // reused holder never keeps a stale border.
                if (album == selectedItem) {
                    vc.cover.setBorderWidth(10);
                } else {
                    vc.cover.setBorderWidth(0);
                }

                GlideHelper.display(vc.cover, album.getCover());
                vc.desc.setText(album.getTitle());
            }
        }
    }

    /**
     * Its cover and desc fields are filled by AudioAlbumFragment$AudioAlbumVC_ViewBinding from the
     * row's view.
     */
    public class AudioAlbumVC extends ContentViewHolder {
        @BindView(R.id.item_album_cover)
        public CircleTextImageView cover;
        @BindView(R.id.item_album_title)
        public TextView desc;

        public AudioAlbumVC(View itemView) {
            super(itemView);
        }
    }
}
