/*
 * Wraps a ViewPager and a row of dots into a banner that loops over its items and turns pages by
 * itself. The adapter reports LOOP_PAGES pages and maps each page to an item by modulo, and
 * setItems starts in the middle on item 0 so swiping either way keeps going. One Runnable on the
 * main handler advances a page and reposts itself; it runs only while the host has called
 * onResume, the view is attached, no finger is down and there are at least two items. A page
 * change recolours the dots.
 */
package cn.talbevan.utils.view.infiniteScroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An endless banner: pages of items that loop in both directions and advance by themselves every
 * few seconds while resumed (onResume / onPause) and not touched. Dots at the bottom show the
 * current item. The host binds each page's view (ItemBinder) and gets taps (OnItemClickListener).
 */
public class InfiniteScrollFrame extends FrameLayout {

    /**
     * Called each time the pager makes a page, so the same item can be bound many times.
     */
    public interface ItemBinder {
        /** Fills the page view (an ImageView made by the frame) for this item. */
        void bindItem(ImageView view, BaseDataItem item, int index);
    }

    /**
     * Gets the item of the tapped page and its index in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(BaseDataItem item, int index);
    }

    /** Pages each way around the middle; enough that nobody reaches the end by swiping. */
    private static final int LOOP_PAGES = 10000;

    private final ViewPager viewPager;
    private final LinearLayout indicatorLayout;
    private final List<BaseDataItem> items = new ArrayList<BaseDataItem>();
    private ItemBinder binder;
    private OnItemClickListener clickListener;
    /**
     * Milliseconds between automatic page turns.
     */
    private long interval = 4000;
    /**
     * Set only by onResume and onPause; auto-play runs only while true.
     */
    private boolean resumed;
    /**
     * True from a finger down until it is lifted or the gesture is cancelled.
     */
    private boolean touching;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself through scheduleNext, so one pending post drives the whole loop;
     * when the conditions fail scheduleNext posts nothing and the loop stops until something
     * schedules it again.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (resumed && !touching && items.size() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
            scheduleNext();
        }
    };

    public InfiniteScrollFrame(Context context) {
        this(context, null);
    }

    public InfiniteScrollFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Keeps the dots 6 dp above the bottom edge.
        lp.bottomMargin = dp(6);
        addView(indicatorLayout, lp);

        // Every page change, by swipe or auto-play, recolours the dots.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    private int dp(float v) {
        // Rounds to the nearest pixel: 7 dp at density 3 is 21.5, truncated to 21.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setItemBinder(ItemBinder binder) {
        this.binder = binder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setInterval(long millis) {
        // The new interval applies from the next time scheduleNext posts.
        this.interval = millis;
    }

    public void setItems(List<? extends BaseDataItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // A new adapter each time makes the pager rebuild all its pages for the new list.
        viewPager.setAdapter(new LoopAdapter());
        if (items.size() > 1) {
            // Start in the middle on the first item, so both directions have room.
            int middle = LOOP_PAGES / 2;
            // Rounding down to a multiple of the size lands on item 0: with 3 items, 5000 - 5000 %
            // 3 = 4998, and 4998 % 3 = 0. With one item the pager stays on page 0.
            viewPager.setCurrentItem(middle - middle % items.size(), false);
        }
        buildIndicator();
        scheduleNext();
    }

    public List<BaseDataItem> getItems() {
        // The live list is returned, not a copy.
        return items;
    }

    /** Index into the items of the page shown now, or -1 with no items. */
    public int getCurrentIndex() {
        if (items.isEmpty()) return -1;
        // The page number modulo the size is the item shown: page 4999 with 3 items is item 1.
        return viewPager.getCurrentItem() % items.size();
    }

    public void onResume() {
        resumed = true;
        scheduleNext();
    }

    public void onPause() {
        resumed = false;
        // Only the pending post is dropped; setItems or a touch after this schedules nothing while
        // resumed is false.
        handler.removeCallbacks(advance);
    }

    public boolean isResumed() {
        return resumed;
    }

    private void scheduleNext() {
        // Removing first keeps only one pending post, however often this is called.
        handler.removeCallbacks(advance);
        if (resumed && items.size() > 1) {
            handler.postDelayed(advance, interval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watching in dispatchTouchEvent sees the gesture before the pager consumes it.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // After lifting the finger the timer starts a full interval again.
            scheduleNext();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending post is removed so it does not fire for a detached view.
        handler.removeCallbacks(advance);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching restarts auto-play, but only if the host has resumed the frame.
        scheduleNext();
    }

    private void buildIndicator() {
        indicatorLayout.removeAllViews();
        // A single item gets no dots.
        if (items.size() <= 1) return;
        for (int i = 0; i < items.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(7), dp(7));
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            indicatorLayout.addView(dot, lp);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        int current = getCurrentIndex();
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // Each dot gets a fresh oval drawable: white for the current item, translucent white
            // for the rest.
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == current ? Color.WHITE : 0x88FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(d);
        }
    }

    class LoopAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A single item gives one page and no looping; an empty list gives no pages.
            return items.size() > 1 ? LOOP_PAGES : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Several pages map to the same item, so each call builds its own view.
            final int index = position % items.size();
            final BaseDataItem item = items.get(index);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (binder != null) {
                binder.bindItem(imageView, item, index);
            }
            // The listener is read at tap time, so setting it later still reaches pages already
            // made.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(item, index);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is the key object returned by instantiateItem, so removing it frees
            // that page.
            container.removeView((View) object);
        }
    }
}
