/*
 * Shows a fixed list of three shortcut entries, built in the constructor, in one section. Each
 * bind tags the row with its entry, so the single listener made per holder finds the current entry
 * when tapped. Taps go to the public itemSelectionListener field. While that field is null, taps
 * are silently dropped, so the owner must set it after constructing the adapter.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.base.controller.ChapterSelectionListener;

import java.util.ArrayList;

/**
 * The row of three shortcut icons above the audio albums: recent listening (type 0), favourites
 * (type 1) and downloads (type 2). A tap hands the entry and its name to
 * itemSelectionListener.onRecommendItemSelected.
 */
public class RecommendIcon3XAdapter extends BaseSectionRecyclerAdapter {

    /**
     * One shortcut. type: 0 recent records, 1 favourites, 2 downloads.
     */
    public static class RecommendIconEntry {
        public int type;
        public String name;
        /**
         * Drawable resource id, applied with setImageResource on every bind.
         */
        public int iconRes;

        public RecommendIconEntry(int type, String name, int iconRes) {
            this.type = type;
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    /**
     * Assigned by the owner after construction; taps are dropped while it is null.
     */
    public ChapterSelectionListener itemSelectionListener;
    /**
     * Filled once in the constructor. Positions index straight into this list, so the order of the
     * add calls is the display order and getContentItemCount is always 3.
     */
    private ArrayList<RecommendIconEntry> entries = new ArrayList<>();

    public RecommendIcon3XAdapter(Context context) {
        super(context);
        // Three icons per row.
        columnCount = 3;
        entries.add(new RecommendIconEntry(0, "最近播放", R.drawable.ic_audio_recent));
        entries.add(new RecommendIconEntry(1, "我的收藏", R.drawable.ic_audio_my_fav));
        entries.add(new RecommendIconEntry(2, "我的下载", R.drawable.ic_audio_my_download));
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_recommend_icon_3x, parent, false);
        final IconViewHolder holder = new IconViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set on every bind, so it is the entry this holder shows now.
                RecommendIconEntry entry = (RecommendIconEntry) v.getTag(R.id.ptr_item_tag_id);
                if (entry != null && itemSelectionListener != null) {
                    // The entry itself is the selected object, and its name is passed as the
                    // second argument.
                    itemSelectionListener.onRecommendItemSelected(entry, entry.name);
                }
            }
        });
        return holder;
    }

    @Override
    public int getContentItemCount() {
        return entries.size();
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IconViewHolder) {
            IconViewHolder vh = (IconViewHolder) holder;
            RecommendIconEntry entry = entries.get(position);
            // The row is tagged before anything else, so even a partly bound row resolves to the
            // right entry.
            vh.itemView.setTag(R.id.ptr_item_tag_id, entry);
            // Spaces the icon by the section's item spacing (setItemSpacing).
            bindItemBackground(position, vh);
            vh.icon.setImageResource(entry.iconRes);
            vh.name.setText(entry.name);
        }
    }

    /**
     * Holds the icon and name views, looked up once per inflated row.
     */
    static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        IconViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivRecommendIcon);
            name = (TextView) itemView.findViewById(R.id.tvRecommendName);
        }
    }
}
