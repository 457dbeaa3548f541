/*
 * Shows the recommended serials as covers with titles, from its own copy of a SerialItem list that
 * setItems replaces. Each holder's click listener reads the holder's adapter position at tap time
 * and passes the serial at that position to SerialItemClickListener. Holders are reused, so
 * onBindViewHolder overwrites both the cover and the title on every bind.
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
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.childmind.model.glide.GlideHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended serials under a cartoon (a grid of covers with titles); a tap opens that serial.
 */
public class SerialAdapter extends RecyclerView.Adapter<SerialAdapter.SerialVH> {

    public interface SerialItemClickListener {
        void onSerialItemClick(SerialItem item);
    }

    private final LayoutInflater inflater;
    private final SerialItemClickListener listener;
    /**
     * The adapter owns this list; the caller's list is copied in, not kept.
     */
    private final ArrayList<SerialItem> items = new ArrayList<>();

    public SerialAdapter(Context context, SerialItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * A null list clears the grid, because clearing happens before the null check.
     */
    public void setItems(List<SerialItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public SerialVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_animation_serial, parent, false);
        final SerialVH holder = new SerialVH(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1), which a holder has while layout changes, fails the range
                // check, so such a tap is ignored. A null listener also drops the tap.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size() && listener != null) {
                    listener.onSerialItemClick(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SerialVH holder, int position) {
        // Both views are set on every bind, so a reused holder never keeps the previous serial's
        // cover or title.
        SerialItem item = items.get(position);
        GlideHelper.display(holder.cover, item.getCover());
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The views are looked up once when the holder is created, not on every bind.
     */
    static class SerialVH extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        SerialVH(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.item_serial_cover);
            title = (TextView) itemView.findViewById(R.id.item_serial_title);
        }
    }
}
