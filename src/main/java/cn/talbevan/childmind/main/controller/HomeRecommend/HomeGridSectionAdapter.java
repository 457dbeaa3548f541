/*
 * A base for home sections that lay out HomeItem entries on a grid. Subclasses set itemLayout,
 * coverHeightDp and showDesc in their constructors, before any row is created. onCreateViewHolder
 * inflates the layout, resizes the cover when asked and attaches one click listener per holder.
 * onBindContentViewHolder stores the bound item as the row's tag, so the listener reads the
 * current item from the view instead of from a position. bindExtra runs last in every bind of a
 * HomeItem so subclasses can adjust the row.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * A home section that shows its items on a grid of columnCount columns, one item layout per
 * item (cover and title, and the description where the layout shows it). A tap on an item calls
 * fragment.onItemClicked(item, null).
 */
abstract class HomeGridSectionAdapter extends HomeSectionAdapter {

    /** Item layout (one of item_home_cover, item_home_round, item_home_list). */
    protected int itemLayout = R.layout.item_home_cover;
    /** Cover height in dp for item_home_cover; 0 keeps the layout's. */
    protected int coverHeightDp = 0;
    /** Shows the description line where the layout has one. */
    protected boolean showDesc = false;

    HomeGridSectionAdapter(HomeRecommendFragment fragment, int columns) {
        super(fragment);
        columnCount = columns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(itemLayout, parent, false);
        HomeItemHolder holder = new HomeItemHolder(view);
        // Applied once per holder, so a later change to coverHeightDp does not affect rows that
        // were already created.
        if (coverHeightDp > 0 && holder.cover != null) {
            ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
            lp.height = ScreenUtils.dipToPx(mContext, coverHeightDp);
            holder.cover.setLayoutParams(lp);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is null until the row is bound, and onItemTapped ignores a null item.
                onItemTapped(v.getTag(R.id.ptr_item_tag_id), null);
            }
        });
        return holder;
    }

    void onItemTapped(Object item, String extra) {
        // Both checks keep a tap from doing anything before binding or when no fragment is set.
        if (item != null && fragment != null) {
            fragment.onItemClicked(item, extra);
        }
    }

    @Override
    public int getContentItemCount() {
        return items.size();
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof HomeItemHolder)) return;
        HomeItemHolder vh = (HomeItemHolder) holder;
        // Items that are not HomeItem still get the tag and background but no content.
        BaseDataItem data = items.get(position);
        vh.itemView.setTag(R.id.ptr_item_tag_id, data);
        bindItemBackground(position, vh);
        if (data instanceof HomeItem) {
            HomeItem item = (HomeItem) data;
            if (vh.cover != null) GlideHelper.display(vh.cover, item.cover);
            if (vh.title != null) vh.title.setText(item.title);
            if (vh.desc != null) {
                // Example: item_home_list with a non-empty desc shows the desc even when showDesc
                // is false. An empty desc stays hidden on every layout.
                boolean show = (showDesc || itemLayout == R.layout.item_home_list) && !StringUtils.isEmpty(item.desc);
                vh.desc.setText(item.desc);
                vh.desc.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            bindExtra(vh, item);
        }
    }

    /** Subclasses add to a bound row here. */
    void bindExtra(HomeItemHolder holder, HomeItem item) {
    }
}
