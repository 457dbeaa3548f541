/*
 * Puts a ListView inside a SwipeRefreshLayout and adds load-more to the parent's pull-down
 * refresh. The constructor builds the list and a hidden footer, then feeds three paths into one
 * check, checkLoadMore: the scroll listener while the list moves, the same listener when it comes
 * to rest, and the touch listener when a finger drags upward on a list already at its bottom. The
 * loadingMore flag and the parent's refreshing state keep the two loads apart. A pull-down is
 * turned down while loadingMore is set, and checkLoadMore does nothing while the spinner runs. The
 * caller must call onRefreshComplete when either load ends, or neither can start again.
 */
package cn.talbevan.utils.view.ptr;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh ListView. It holds its own ListView (getListView), with no header views, so
 * item-click positions are adapter positions. Pulling down calls
 * OnRefreshListenerV2.onPullDownToRefresh; scrolling to the end of the list, or pulling up at its
 * end, calls OnLoadMoreListenerV2.onPullUpToLoadMore while hasMore() says so. isRefreshing() is
 * true while either is pending, and onRefreshComplete() ends both.
 */
public class PtrListView extends SwipeRefreshLayout {

    public interface OnRefreshListenerV2 {
        void onPullDownToRefresh(PtrListView refreshView);
    }

    public interface OnLoadMoreListenerV2 {
        boolean hasMore();

        void onPullUpToLoadMore(PtrListView refreshView);
    }

    /** Load more when no more than this many rows are left below the last visible one. */
    private static final int LOAD_MORE_THRESHOLD = 1;

    private final ListView listView;
    private final TextView footerView;
    private OnRefreshListenerV2 onRefreshListener;
    private OnLoadMoreListenerV2 loadMoreListener;
    /**
     * Set just before onPullUpToLoadMore is called and cleared only by onRefreshComplete. While it
     * is set, checkLoadMore returns early and a pull-down is refused.
     */
    private boolean loadingMore;
    /**
     * The last state the scroll listener reported. onScroll checks only while this is not idle, so
     * onScroll calls that arrive while the list is at rest start no load; coming to rest gets one
     * check of its own instead.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Y of the last ACTION_DOWN on the list, compared with each move to detect an upward drag.
     */
    private float downY;
    /**
     * The smallest movement in pixels that the platform treats as a drag; a pull-up must move
     * further than this.
     */
    private final int touchSlop;

    public PtrListView(Context context) {
        this(context, null);
    }

    public PtrListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        listView = new ListView(context);
        listView.setId(View.NO_ID);
        listView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The footer shows "加载中…" during a load-more; it is not selectable, so it never reaches
        // the item-click listener.
        FrameLayout footer = new FrameLayout(context);
        footerView = new TextView(context);
        footerView.setText("加载中…");
        footerView.setGravity(Gravity.CENTER);
        // The 12dp padding in pixels; at density 1.5 it is (int) 18.0, which is 18 px on every
        // side.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        footerView.setPadding(pad, pad, pad, pad);
        footerView.setVisibility(View.GONE);
        footer.addView(footerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Once a footer is added, the ListView wraps the adapter, so getAdapter().getCount()
        // includes this row; checkLoadMore subtracts it again.
        listView.addFooterView(footer, null, false);

        // Pull to refresh stays off until a listener is set.
        setEnabled(false);

        // The parent's listener is set once, here, and forwards to the V2 listener. The overload
        // below takes the V2 type and leaves this one in place.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (onRefreshListener != null && !loadingMore) {
                    onRefreshListener.onPullDownToRefresh(PtrListView.this);
                } else {
                    // With no listener, or with a load-more pending, the spinner the gesture
                    // started is switched off at once, so the two loads never overlap.
                    setRefreshing(false);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                // Coming to rest gets its own check, because onScroll calls are ignored while the
                // list is idle.
                if (state == SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }
        });

        // Pulling up on a list that cannot scroll further also loads more.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // downY minus the current y is positive when the finger moves up, and
                        // canScrollVertically(1) is false when the list is already at its bottom,
                        // where no scroll events would come. Example: with touchSlop 16, a down at
                        // 500 and a move to 480 give 20, which is more than 16, so the check runs.
                        if (downY - event.getY() > touchSlop && !listView.canScrollVertically(1)) {
                            checkLoadMore();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves every event to the ListView's own scrolling and clicks.
                return false;
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    public void setOnRefreshListener(OnRefreshListenerV2 listener) {
        this.onRefreshListener = listener;
        // Passing null switches the pull gesture off again.
        setEnabled(listener != null);
    }

    public void setOnLoadMoreListenerV2(OnLoadMoreListenerV2 listener) {
        this.loadMoreListener = listener;
    }

    /** True while a pull-down refresh or a load-more is pending. */
    @Override
    public boolean isRefreshing() {
        return super.isRefreshing() || loadingMore;
    }

    /** Ends the pull-down indicator and the pending load-more. */
    public void onRefreshComplete() {
        setRefreshing(false);
        // Until this runs after a load, checkLoadMore refuses every further load-more.
        loadingMore = false;
        footerView.setVisibility(View.GONE);
    }

    private void checkLoadMore() {
        // super.isRefreshing is used because this class's isRefreshing also counts loadingMore,
        // which is already tested here. It blocks load-more while a pull-down is pending.
        if (loadMoreListener == null || loadingMore || super.isRefreshing()) {
            return;
        }
        // Counts only the caller's rows: the one footer row is subtracted. No adapter counts as 0
        // rows, and 0 rows never load more.
        int count = listView.getAdapter() != null ? listView.getAdapter().getCount() - listView.getFooterViewsCount() : 0;
        int last = listView.getLastVisiblePosition();
        // Threshold 1: with 20 rows the load starts once the last visible position reaches 18, the
        // second-to-last row. hasMore is asked only after the position test passes.
        if (count > 0 && last >= count - 1 - LOAD_MORE_THRESHOLD && loadMoreListener.hasMore()) {
            // The flag goes up before the listener runs, so any check made during the callback
            // returns early.
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            loadMoreListener.onPullUpToLoadMore(this);
        }
    }
}
