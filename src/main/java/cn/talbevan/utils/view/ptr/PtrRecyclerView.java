/*
 * Puts a RecyclerView with a LinearLayoutManager inside a SwipeRefreshLayout and adds automatic
 * load-more. Each downward scroll runs checkLoadMore, which starts a load once the last visible
 * item is near the end and the listener reports more. The loadingMore flag then blocks further
 * loads until onRefreshComplete clears it. A load-more is not started while the pull-down spinner
 * runs, but a pull-down is still accepted while a load-more is pending.
 */
package cn.talbevan.utils.view.ptr;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Pull-to-refresh RecyclerView. It holds its own RecyclerView (getRefreshableView). Pulling
 * down calls OnRefreshListener.onPullDownToRefresh; scrolling near the end of the list calls
 * OnLoadMoreListener.onPullUpToLoadMore while hasMore() says so. onRefreshComplete ends both.
 */
public class PtrRecyclerView extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onPullDownToRefresh(PtrRecyclerView refreshView);
    }

    public interface OnLoadMoreListener {
        boolean hasMore();

        void onPullUpToLoadMore(PtrRecyclerView refreshView);
    }

    /** Load more when no more than this many items are left below the last visible one. */
    private static final int LOAD_MORE_THRESHOLD = 2;

    private final RecyclerView recyclerView;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when onPullUpToLoadMore is called and cleared only by onRefreshComplete. isLoadingMore
     * exposes it, while isRefreshing here reports only the spinner.
     */
    private boolean loadingMore;

    public PtrRecyclerView(Context context) {
        this(context, null);
    }

    public PtrRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // The default layout manager; callers can replace it through getRefreshableView.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Pull to refresh stays off until a listener is set.
        setEnabled(false);

        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (onRefreshListener != null) {
                    onRefreshListener.onPullDownToRefresh(PtrRecyclerView.this);
                } else {
                    // With no listener, the spinner the gesture started is turned off at once.
                    setRefreshing(false);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls check. Upward scrolls and calls with dy of 0, such as
                // those after a layout, are ignored.
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    public RecyclerView getRefreshableView() {
        return recyclerView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
        setEnabled(listener != null);
    }

    public void setAutoLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /** Ends the pull-down indicator and the pending load-more. */
    public void onRefreshComplete() {
        setRefreshing(false);
        loadingMore = false;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    private void checkLoadMore() {
        // isRefreshing is SwipeRefreshLayout's own here, so a pending pull-down blocks load-more.
        if (loadMoreListener == null || loadingMore || isRefreshing()) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids such as NpaGridLayoutManager
        // pass this test; any other layout manager never loads more.
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        // The item count as the layout manager sees it, which is 0 with no adapter.
        int count = lm.getItemCount();
        // Threshold 2: with 30 items the load starts once the last visible position reaches 27.
        // With 2 items or fewer, any position passes, even -1 when nothing is shown.
        if (count > 0 && last >= count - 1 - LOAD_MORE_THRESHOLD && loadMoreListener.hasMore()) {
            loadingMore = true;
            loadMoreListener.onPullUpToLoadMore(this);
        }
    }
}
