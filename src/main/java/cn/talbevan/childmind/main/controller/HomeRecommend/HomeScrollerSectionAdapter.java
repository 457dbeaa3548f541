/*
 * Renders a whole section as one content row that holds an InfiniteScrollFrame, and shows no row
 * at all when there are no items. onCreateContentView sizes the row and wires image binding and
 * taps once per holder. onBindContentViewHolder hands the current items to the frame and records
 * the frame as scrollFrame, both here and on the fragment. If the fragment is already resumed at
 * that point, it also resumes the frame, so a banner bound after the fragment's own resume still
 * starts.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;
import cn.talbevan.utils.view.infiniteScroll.InfiniteScrollFrame;

/**
 * A home section shown as one endless banner (InfiniteScrollFrame) of its items' covers. The
 * banner becomes the fragment's scrollFrame, which the fragment resumes and pauses with itself;
 * a tap on a page calls fragment.onItemClicked(item, null).
 */
abstract class HomeScrollerSectionAdapter extends HomeSectionAdapter {

    /**
     * Row height in dp, fixed by each subclass and converted to pixels when the row is created.
     */
    private final int heightDp;
    InfiniteScrollFrame scrollFrame;

    HomeScrollerSectionAdapter(HomeRecommendFragment fragment, int heightDp) {
        super(fragment);
        this.heightDp = heightDp;
        // One column, so the banner spans the full width.
        columnCount = 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_home_scroller, parent, false);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = ScreenUtils.dipToPx(mContext, heightDp);
        view.setLayoutParams(lp);
        final InfiniteScrollFrame frame = (InfiniteScrollFrame) view.findViewById(R.id.home_scroller_frame);
        frame.setItemBinder(new InfiniteScrollFrame.ItemBinder() {
            @Override
            public void bindItem(ImageView imageView, BaseDataItem item, int index) {
                // Items that are not HomeItem are not bound.
                if (item instanceof HomeItem) {
                    GlideHelper.display(imageView, ((HomeItem) item).cover);
                    imageView.setContentDescription(((HomeItem) item).title);
                }
            }
        });
        frame.setOnItemClickListener(new InfiniteScrollFrame.OnItemClickListener() {
            @Override
            public void onItemClick(BaseDataItem item, int index) {
                if (fragment != null) {
                    fragment.onItemClicked(item, null);
                }
            }
        });
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public int getContentItemCount() {
        // One row for the whole banner, not one per item.
        return items.isEmpty() ? 0 : 1;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        InfiniteScrollFrame frame = (InfiniteScrollFrame) holder.itemView.findViewById(R.id.home_scroller_frame);
        // setItems runs only when the count or the contents differ. Example: the same four items
        // in another order give equal sizes and containsAll is true, so the frame keeps its list.
        if (frame.getItems().size() != items.size() || !frame.getItems().containsAll(items)) {
            frame.setItems(items);
        }
        // The last frame bound wins, both here and on the fragment.
        scrollFrame = frame;
        if (fragment != null) {
            fragment.scrollFrame = frame;
            if (fragment.isResumed()) {
                frame.onResume();
            }
        }
    }
}
