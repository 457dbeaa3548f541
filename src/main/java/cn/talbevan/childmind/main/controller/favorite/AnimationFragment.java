/*
 * Shows the user's favorite animations as a pull-to-refresh list, fetched in pages of 15.
 * onCreated wires up the list and loads the first page. Pulling down reloads from the start and
 * pulling up appends the next page; both go through loadFavorites, which uses the number of items
 * already held as the offset. The refreshing flag stops a second pull from starting a request
 * while one is pending, and keeps the full-screen loading state off for pull-started loads.
 * requestRefresh only marks the fragment, so that its next onResume reloads the first page.
 */
package cn.talbevan.childmind.main.controller.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteItem;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteList;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.view.ptr.PtrListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class AnimationFragment extends BaseFragment {
    /**
     * Set by AnimationFragment_ViewBinding when the view is bound and set back to null on unbind,
     * so it is only usable between those two points.
     */
    @BindView(R.id.listView)
    protected PtrListView mPtrListView;

    private View rootView = null;
    private ListView listView;
    private AnimationAdapter adapter;

    /**
     * Backs the adapter one to one: row n shows favoriteItems[n], because this list has no header
     * row.
     */
    private List<FavoriteItem> favoriteItems = new ArrayList<>();
    /**
     * True from the moment a pull gesture starts a load until its response arrives.
     */
    private boolean refreshing = false;
    /**
     * Read by the list's load-more check; it is reset to true on every first-page load and set to
     * false once a page comes back shorter than 15.
     */
    private boolean hasMore = true;

    /**
     * Set by requestRefresh and consumed once in onResume.
     */
    private boolean refreshOnResume = false;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fav_animation, container, false);
        return rootView;
    }

    @Override
    protected void onCreated() {
        initListView();

        loadFavorites(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload is deferred to here, so an update that arrives while the fragment is hidden
        // costs one request when it is shown again.
        if (refreshOnResume) {
            loadFavorites(true);

            refreshOnResume = false;
        }
    }

    private void initListView() {
        // The adapter and the click listener go on the inner ListView, while the pull callbacks
        // stay on the PtrListView wrapper.
        listView = mPtrListView.getListView();

        mPtrListView.setOnRefreshListener(new PtrListView.OnRefreshListenerV2() {
            @Override
            public void onPullDownToRefresh(PtrListView view) {
                // A pull that arrives during a pending request is ignored rather than queued.
                if (!refreshing) {
                    refreshing = true;

                    loadFavorites(true);
                }
            }
        });
        mPtrListView.setOnLoadMoreListenerV2(new PtrListView.OnLoadMoreListenerV2() {
            @Override
            public boolean hasMore() {
                return hasMore;
            }

            @Override
            public void onPullUpToLoadMore(PtrListView view) {
                // Shares the refreshing guard with pull-down, so a refresh and a load-more never
                // overlap.
                if (!refreshing) {
                    refreshing = true;

                    loadFavorites(false);
                }
            }
        });

        adapter = new AnimationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                openItem(position);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /**
     * The position indexes favoriteItems directly, since this adapter has no summary row.
     */
    private void openItem(int position) {
        String serialId = favoriteItems.get(position).serialId;
        // Type 1 is the animation type, the same value used for the favorites request.
        ActivityLauncher.openAnimation(getContext(), 1, serialId, null);
    }

    /**
     * The offset is the current item count. For example, after two full pages the offset is 30; a
     * third page of 7 items sets hasMore to false and leaves 37 items.
     */
    private void loadFavorites(final boolean loadFirstPage) {
        if (loadFirstPage) {
            // The list is cleared before the request so that the offset becomes 0, and the adapter
            // is notified at once so it never draws from stale rows.
            favoriteItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            hasMore = true;
        }

        int offset = favoriteItems.size();
        // Pull-started loads have their own indicator, so only the initial load and resume reloads
        // show the loading state.
        if (!refreshing) {
            showLoadingState();
        }
        ContentHttpHelper.requestFavList(1, 1, offset, 15, new ContentHttpHelper.FavListListener() {
            @Override
            public void onResult(FavoriteList favoriteList, String errorMsg) {
                hideLoadingState();

                // This runs on errors too, so a failed request still ends the pull indicator and
                // unblocks further pulls.
                if (refreshing) {
                    if (mPtrListView.isRefreshing()) {
                        mPtrListView.onRefreshComplete();
                    }

                    refreshing = false;
                }

                if (errorMsg != null) {
                    ToastHelper.showNetworkError("获取收藏作品失败");
                }
                else {
                    if (favoriteList != null && favoriteList.items != null && favoriteList.items.size() > 0) {
                        // A full page of exactly 15 leaves hasMore true, so one more pull-up is
                        // needed to reach the end.
                        if (favoriteList.items.size() < 15) {
                            hasMore = false;
                        }

                        favoriteItems.addAll(favoriteList.items);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // This runs after an error as well, so a failed first load shows the empty message
                // together with the toast.
                if (favoriteItems == null || favoriteItems.size() == 0) {
                    showLoadingStateEmpty("您还没有收藏作品");
                }
                else {
                    hideLoadingStateTip();
                }
            }
        });
    }

    /**
     * Only sets a flag; the reload happens in the next onResume.
     */
    public void requestRefresh() {
        refreshOnResume = true;
    }
    
    /**
     * Caches the row's child views so that recycled rows skip the findViewById lookups.
     */
    private class AnimationViewHolder {
        ImageView coverView = null;
        TextView titleView = null;
        TextView typeView = null;
        TextView descriptionView = null;

        AnimationViewHolder(View itemView) {
            // find view
            coverView = (ImageView) itemView.findViewById(R.id.ivCover);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            typeView = (TextView) itemView.findViewById(R.id.tvType);
            descriptionView = (TextView) itemView.findViewById(R.id.tvDescri);
        }
    }

    /**
     * Reads favoriteItems directly, and both getItem and getItemId return the position itself.
     */
    private class AnimationAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        AnimationAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return (favoriteItems != null) ? favoriteItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteItem item = favoriteItems.get(position);

            AnimationViewHolder viewHolder;
            // A new row is inflated only when there is nothing to recycle; its holder is stored as
            // the tag and read back on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_fav_animation, null);
                viewHolder = new AnimationViewHolder(convertView);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (AnimationViewHolder)convertView.getTag();
            }

            // Every field is set on each call, because a recycled row still holds the previous
            // item's content.
            String coverUrl = item.cover;
            // An empty URL shows the placeholder, so a recycled row drops the last cover.
            GlideHelper.display(viewHolder.coverView, coverUrl);
            viewHolder.titleView.setText(item.title);
            // The tag is shown after a fixed type label.
            String type = "类型：" + item.tag;
            viewHolder.typeView.setText(type);
            viewHolder.descriptionView.setText(item.description);

            return convertView;
        }
    }

    /**
     * Thin wrappers over BaseFragment's loading-state methods, shared by loadFavorites and its
     * callback.
     */
    private void showLoadingState() {
        showLoadingStateLoading();
    }

    private void hideLoadingState() {
        hideLoadingStateTip();
    }
}
