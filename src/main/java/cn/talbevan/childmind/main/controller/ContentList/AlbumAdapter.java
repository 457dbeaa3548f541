/*
 * Holds a mixed list of GameItem and SerialItem objects and binds each to the same cover, title
 * and description row. setItems replaces the list and remembers setID, while addItems appends;
 * both refresh the whole list. Each row's click listener is attached once in onCreateViewHolder
 * and looks up the item by the holder's current adapter position, so a recycled row opens the item
 * it shows now. onItemClick then hands a game to the listener together with setID, or starts the
 * serial's screen through ActivityLauncher.
 */
package cn.talbevan.childmind.main.controller.ContentList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.Content.GameItem;
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.childmind.model.glide.GlideHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums (serials) and games as cover + title rows. A serial opens its screen (audio for channel
 * type 3 or an audio serial, else the cartoon screen with the serial's type); a game goes to the
 * listener.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumVH> {

    /**
     * Receives game taps only; serial taps are handled inside the adapter and never reach this
     * listener.
     */
    public interface AlbumItemClickListener {
        void onGameItemClick(Object item, String setID);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Fallback type for serials whose own serialType is 0 or less; it picks the audio or cartoon
     * screen in onItemClick.
     */
    private final int channelType;
    private final AlbumItemClickListener listener;
    /**
     * Objects of any other type are kept and counted, but they get no binding and no click action.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Replaced only by setItems; addItems keeps whatever value was set last.
     */
    private String setID;

    public AlbumAdapter(Context context, int channelType, AlbumItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.channelType = channelType;
        this.listener = listener;
    }

    /**
     * setID is handed on with a game click (the chapter the list belongs to, may be null).
     */
    public void setItems(List<?> newItems, String setID) {
        this.setID = setID;
        items.clear();
        addItems(newItems);
    }

    /**
     * A null list adds nothing but still refreshes the whole list.
     */
    public void addItems(List<?> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Same value as getItemCount; ChannelContentActivity uses it as the offset of the next page.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public AlbumVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_content_album, parent, false);
        final AlbumVH holder = new AlbumVH(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION (-1) while the list is being changed,
                // hence the range check before the lookup.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    onItemClick(items.get(position));
                }
            }
        });
        return holder;
    }

    void onItemClick(Object item) {
        if (item instanceof GameItem) {
            if (listener != null) {
                listener.onGameItemClick(item, setID);
            }
        } else if (item instanceof SerialItem) {
            SerialItem serial = (SerialItem) item;
            // Example: serialType 0 in a channel of type 3 gives 3 and opens audio. serialType 2
            // opens the cartoon screen with 2. Any other type, such as 1 or 5, opens the cartoon
            // screen with 1.
            int type = serial.serialType > 0 ? serial.serialType : channelType;
            if (type == 3) {
                ActivityLauncher.openAudio(context, serial.serialID, serial.setContentID);
            } else {
                ActivityLauncher.openAnimation(context, type == 2 ? 2 : 1, serial.serialID, serial.setContentID);
            }
        }
    }

    @Override
    public void onBindViewHolder(AlbumVH holder, int position) {
        // Throws if position is out of range; the list and getItemCount always read the same items
        // field.
        Object item = items.get(position);
        if (item instanceof GameItem) {
            GameItem game = (GameItem) item;
            GlideHelper.display(holder.cover, game.getCover());
            holder.title.setText(game.getTitle());
            // Games carry no description of their own, so a fixed label fills the row.
            holder.desc.setText("拼图游戏");
        } else if (item instanceof SerialItem) {
            SerialItem serial = (SerialItem) item;
            GlideHelper.display(holder.cover, serial.getCover());
            holder.title.setText(serial.getTitle());
            holder.desc.setText(serial.desc);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three row views once per holder so binding does not search the layout again.
     */
    static class AlbumVH extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        TextView desc;

        AlbumVH(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.item_content_album_cover);
            title = (TextView) itemView.findViewById(R.id.item_content_album_title);
            desc = (TextView) itemView.findViewById(R.id.item_content_album_desc);
        }
    }
}
