package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * Home section dataType 6, the "train" (火车): its items as cars in one row that scrolls
 * sideways. A tap on a car calls fragment.onItemClicked(item, null).
 */
public class HuocheSectionAdapter extends HomeSectionAdapter {

    public HuocheSectionAdapter(HomeRecommendFragment fragment) {
        super(fragment);
        // One column, so the horizontal strip spans the section's width.
        columnCount = 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_home_horizontal, parent, false);
        RecyclerView row = (RecyclerView) view.findViewById(R.id.home_item_horizontal);
        row.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        // Nested scrolling is turned off, so scrolls in the inner row are not passed to
        // nested-scrolling parents.
        row.setNestedScrollingEnabled(false);
        // The inner adapter is created once per row and reads the outer section's items directly,
        // with no copy of its own.
        row.setAdapter(new CarAdapter());
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public int getContentItemCount() {
        // A single row holds every car; an empty item list gives no row.
        return items.isEmpty() ? 0 : 1;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerView row = (RecyclerView) holder.itemView.findViewById(R.id.home_item_horizontal);
        // CarAdapter holds no data of its own, so each outer bind makes it re-read the current
        // items.
        row.getAdapter().notifyDataSetChanged();
    }

    /** The cars: this section's items. */
    class CarAdapter extends RecyclerView.Adapter<HomeItemHolder> {

        @Override
        public HomeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.item_home_train_car, parent, false);
            HomeItemHolder holder = new HomeItemHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read from the tag set on the last bind; a row that was never
                    // bound has a null tag, and its taps are ignored.
                    Object item = v.getTag(R.id.ptr_item_tag_id);
                    if (item != null && fragment != null) {
                        fragment.onItemClicked(item, null);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(HomeItemHolder holder, int position) {
            BaseDataItem data = items.get(position);
            holder.itemView.setTag(R.id.ptr_item_tag_id, data);
            // Data that is not a HomeItem is still tagged and clickable but is not drawn.
            if (data instanceof HomeItem) {
                HomeItem item = (HomeItem) data;
                GlideHelper.display(holder.cover, item.cover);
                holder.title.setText(item.title);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
