/*
 * The shared list for the audio and nursery-rhyme favorite tabs; subclasses only supply
 * getFavoriteType. A first-page load makes two requests in sequence. loadFavorites asks for a page
 * of size 0 and keeps only its count, then calls loadMore whether or not errorMsg is set. loadMore
 * fetches 15 items at the current offset and appends them. While the count is positive, row 0 is a
 * summary row and each item row moves down by one, so getCount, getView and openItem apply the
 * same shift.
 */
package cn.talbevan.childmind.main.controller.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteItem;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteList;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.view.ptr.PtrListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public abstract class FavoriteListFragment extends BaseFragment {
    /**
     * 3 means audio and 2 means nursery rhymes; the value is sent with every request and decides
     * how openItem launches.
     */
    protected abstract int getFavoriteType();

    @BindView(R.id.listView)
    protected PtrListView mPtrListView;

    private View rootView = null;
    private ListView listView;
    private FavoriteListAdapter adapter = null;

    /**
     * Taken from the size-0 request; any value above 0 adds the summary row at position 0.
     */
    private int totalCount = 0;
    private List<FavoriteItem> favoriteItems = new ArrayList<>();
    private boolean refreshing = false;
    private boolean hasMore = true;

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

        if (refreshOnResume) {
            loadFavorites(true);

            refreshOnResume = false;
        }
    }

    private void initListView() {
        listView = mPtrListView.getListView();

        mPtrListView.setOnRefreshListener(new PtrListView.OnRefreshListenerV2() {
            @Override
            public void onPullDownToRefresh(PtrListView view) {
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
                if (!refreshing) {
                    refreshing = true;

                    loadMore();
                }
            }
        });

        adapter = new FavoriteListAdapter();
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
     * Example with totalCount 12 and items [A, B]: position 0 opens "MyFavSerialID" and position 2
     * opens B at index 1. With totalCount 0, position 1 opens B.
     */
    private void openItem(int position) {
        String serialId = null;
        if (position == 0 && totalCount > 0) {
            serialId = "MyFavSerialID";
        }
        else if (totalCount == 0) {
            serialId = favoriteItems.get(position).serialId;
        }
        else {
            serialId = favoriteItems.get(position - 1).serialId;
        }

        // A type other than 3 or 2 opens nothing.
        int favoriteType = getFavoriteType();
        if (favoriteType == 3) {
            ActivityLauncher.openAudio(getContext(), serialId, null);
        }
        else if (favoriteType == 2) {
            ActivityLauncher.openAnimation(getContext(), 2, serialId, null);
        }
    }

    private void loadFavorites(final boolean loadFirstPage) {
        if (loadFirstPage) {
            favoriteItems.clear();
            // Resetting the count removes the summary row until the count request answers again.
            totalCount = 0;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            hasMore = true;
        }

        if (!refreshing) {
            showLoadingState();
        }
        ContentHttpHelper.FavListListener favListListener = new ContentHttpHelper.FavListListener() {
            @Override
            public void onResult(FavoriteList favoriteList, String errorMsg) {
                // On an error the count stays at the 0 set above, so no summary row appears.
                if (errorMsg != null) {
                    ToastHelper.show("获取收藏作品失败");
                }
                else {
                    totalCount = favoriteList.count;

                    adapter.notifyDataSetChanged();
                }

                // loadMore is the step that hides the loading state and ends the pull indicator,
                // so it runs after either outcome.
                loadMore();
            }
        };
        // Offset 0 and page size 0: this response is read only for its count.
        ContentHttpHelper.requestFavList(getFavoriteType(), 1, 0, 0, favListListener);
    }

    /**
     * Appends the next page at offset favoriteItems.size(). For example, with 15 items held it
     * requests 15 more from offset 15; a reply of 4 items sets hasMore to false.
     */
    private void loadMore() {
        int offset = favoriteItems.size();
        ContentHttpHelper.FavListListener favListListener = new ContentHttpHelper.FavListListener() {
            @Override
            public void onResult(FavoriteList favoriteList, String errorMsg) {
                hideLoadingState();

                // This ends the pull state on success and on failure alike, so later pulls are not
                // blocked.
                if (refreshing) {
                    if (mPtrListView.isRefreshing()) {
                        mPtrListView.onRefreshComplete();
                    }

                    refreshing = false;
                }

                if (errorMsg != null) {
                    ToastHelper.show("获取收藏作品失败");
                }
                else {
                    if (favoriteList != null && favoriteList.items != null && favoriteList.items.size() > 0) {
                        // A page shorter than 15 is treated as the last one.
                        if (favoriteList.items.size() < 15) {
                            hasMore = false;
                        }

                        favoriteItems.addAll(favoriteList.items);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // The empty message appears only when both the count and the item list are zero; a
                // positive count alone keeps the summary row visible.
                if (totalCount == 0 && (favoriteItems == null || favoriteItems.size() == 0)) {
                    showLoadingStateEmpty("您还没有收藏作品");
                }
                else {
                    hideLoadingStateTip();
                }
            }
        };
        ContentHttpHelper.requestFavList(getFavoriteType(), 2, offset, 15, favListListener);
    }

    /**
     * Only sets a flag; the two-step reload runs in the next onResume.
     */
    public void requestRefresh() {
        refreshOnResume = true;
    }

    /**
     * Caches the title and count views so that recycled rows skip the lookups.
     */
    private class FavoriteListViewHolder {
        TextView titleView = null;
        TextView countView = null;

        FavoriteListViewHolder(View itemView) {
            // find view
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            countView = (TextView) itemView.findViewById(R.id.tvCount);
        }
    }

    private class FavoriteListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        FavoriteListAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            // Example: totalCount 12 with 5 loaded items gives 6 rows, the summary row plus 5
            // items.
            int count = 0;
            if (totalCount > 0) {
                count = 1;
            }
            if (favoriteItems != null) {
                count += favoriteItems.size();
            }
            return count;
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
            FavoriteItem item = null;
            // item stays null only for the summary row, and the lines below read it only when the
            // row is not the summary.
            if (totalCount == 0) {
                item = favoriteItems.get(position);
            }
            else if (position > 0) {
                item = favoriteItems.get(position - 1);
            }

            FavoriteListViewHolder viewHolder;
            if (convertView == null) {
                // Both subclasses use the same item_fav_audio row layout; the holder is stored as
                // the tag so it can be reused.
                convertView = inflater.inflate(R.layout.item_fav_audio, null);
                viewHolder = new FavoriteListViewHolder(convertView);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (FavoriteListViewHolder)convertView.getTag();
            }

            // The summary row shows a fixed label and totalCount, while other rows show the item's
            // title and total.
            String title = (position == 0) && (totalCount > 0) ? "我喜欢的" : item.title;
            viewHolder.titleView.setText(title);
            String count = (position == 0) && (totalCount > 0) ? "共" + totalCount + "首" : "共" + item.total + "首";
            viewHolder.countView.setText(count);

            return convertView;
        }
    }

    /**
     * Thin wrappers over BaseFragment's loading-state methods, used by loadFavorites and loadMore.
     */
    private void showLoadingState() {
        showLoadingStateLoading();
    }

    private void hideLoadingState() {
        hideLoadingStateTip();
    }
}
