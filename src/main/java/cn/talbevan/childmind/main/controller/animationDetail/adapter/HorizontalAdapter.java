/*
 * Shows one horizontal row of covers for a list of BaseDataItem, which setItems replaces as a
 * whole. ChapterItem and SerialItem supply a cover and a title; an item of any other type binds
 * with a null cover and a null title. A tap looks up the item at the holder's current adapter
 * position and passes it to the listener. A chapter is marked as playing only when the same
 * listener also implements ChapterSelectionListener, as AnimationActivity does when
 * VideoControlView passes it as both the context and the listener.
 */
package cn.talbevan.childmind.main.controller.animationDetail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.ChapterSelectionListener;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

import java.util.ArrayList;

/**
 * One row of covers: a serial's chapters or recommended serials (the full-screen recommendation
 * panel and the chapter strip of the cartoon page). A tap hands the item to the listener; the
 * chapter that plays is marked when the listener also knows the chapter selection.
 */
public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.HorizontalVH> {

    /**
     * AnimationActivity fills this role for the full-screen panel. VideoControlView reads the
     * panel title from the activity itself through getRecommendTitle.
     */
    public interface HorizontalItemClickListener {
        void onHorizontalItemClick(BaseDataItem item);

        String getRecommendTitle();
    }

    private final LayoutInflater inflater;
    private final HorizontalItemClickListener listener;
    /**
     * The adapter keeps its own list: setItems copies the references into it, so later changes to
     * the caller's list show only after the next setItems.
     */
    private final ArrayList<BaseDataItem> items = new ArrayList<>();

    public HorizontalAdapter(Context context, HorizontalItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * null shows nothing.
     */
    public void setItems(ArrayList<? extends BaseDataItem> newItems) {
        // The old items are cleared even when newItems is null, so null empties the row.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // The whole row is rebound, because the new list may differ from the old one at any
        // position.
        notifyDataSetChanged();
    }

    @Override
    public HorizontalVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_animation_horizontal, parent, false);
        final HorizontalVH holder = new HorizontalVH(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at creation time, because holders are
                // reused. NO_POSITION (-1), which a holder has during layout changes, fails the
                // check and the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size() && listener != null) {
                    listener.onHorizontalItemClick(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(HorizontalVH holder, int position) {
        BaseDataItem item = items.get(position);
        // These defaults apply to any item that is neither a chapter nor a serial.
        String cover = null;
        String title = null;
        boolean current = false;
        if (item instanceof ChapterItem) {
            ChapterItem chapter = (ChapterItem) item;
            cover = chapter.getCover();
            title = chapter.getTitle();
            // Only chapters can be marked; serials are never shown as the current item.
            current = listener instanceof ChapterSelectionListener
                    && ((ChapterSelectionListener) listener).isChapterPlaying(chapter);
        } else if (item instanceof SerialItem) {
            SerialItem serial = (SerialItem) item;
            cover = serial.getCover();
            title = serial.getTitle();
        }
        GlideHelper.display(holder.cover, cover);
        holder.title.setText(title);
        // Setting selected on every bind also clears the mark left on a reused holder, because
        // current is false by default.
        holder.itemView.setSelected(current);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The cover and title views are looked up once per holder instead of on every bind.
     */
    static class HorizontalVH extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        HorizontalVH(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.item_horizontal_cover);
            title = (TextView) itemView.findViewById(R.id.item_horizontal_title);
        }
    }
}
