/*
 * A section of medal rows copied from UserMedalCenter into a local list, which reload refills and
 * then notifies. Each row shows the medal's icon, title and content looked up through
 * UserMedalCenter. The icon is dimmed while the medal is not lit, and the row shows either the
 * honour count or a not-lit note. The game button's listener is attached once per holder and calls
 * listener.enterGame when one is set. The content position passed to each bind indexes the local
 * list directly.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.data.UserMedalItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The medal rows of the honour tab (UserMedalCenter's medals): picture (faded while not lit),
 * title, content and honours counted, and a button that calls MedalGameListener.enterGame
 * (HomePageActivity switches to the game tab).
 */
public class HonorMedalAdapter extends BaseSectionRecyclerAdapter {

    public interface MedalGameListener {
        void enterGame();
    }

    /**
     * May be null; a tap on a row's game button then does nothing.
     */
    public MedalGameListener listener;
    /**
     * A snapshot: changes in UserMedalCenter show only after reload, which HonorFragment calls on
     * resume.
     */
    private final List<UserMedalItem> medals = new ArrayList<UserMedalItem>();

    public HonorMedalAdapter(Context context, MedalGameListener listener) {
        super(context);
        this.listener = listener;
        columnCount = 1;
        setHeaderCount(0);
        // Fills the list in the constructor so the first bind already has medals.
        reload();
    }

    /** Reads the medals and their counts again. */
    public void reload() {
        // Cleared first, so repeated reloads replace the medals instead of adding duplicates.
        medals.clear();
        medals.addAll(UserMedalCenter.getUserMedals());
        notifyDataSetChanged();
    }

    /**
     * Throws for a position outside 0 to size-1, as ArrayList.get does.
     */
    public UserMedalItem getItem(int position) {
        return medals.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_honor_medal, parent, false);
        MedalHolder holder = new MedalHolder(view);
        holder.gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.enterGame();
                }
            }
        });
        return holder;
    }

    @Override
    public int getContentItemCount() {
        return medals.size();
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MedalHolder) {
            MedalHolder vh = (MedalHolder) holder;
            UserMedalItem item = medals.get(position);
            bindItemBackground(position, vh);
            vh.iconView.setImageResource(UserMedalCenter.getMedalIcon(item));
            // Example: an unlit medal shows at alpha 0.35 with the not-lit note, and a lit one at
            // full alpha with its honour count.
            vh.iconView.setAlpha(item.isLighten() ? 1f : 0.35f);
            vh.titleView.setText(UserMedalCenter.getMedalTitle(item));
            vh.descView.setText(UserMedalCenter.getMedalContent(item));
            vh.timesView.setText(item.isLighten() ? "已获得 " + item.getTimes() + " 次" : "还未点亮");
        }
    }

    static class MedalHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView descView;
        TextView timesView;
        View gameButton;

        MedalHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.honor_medal_icon);
            titleView = (TextView) itemView.findViewById(R.id.honor_medal_title);
            descView = (TextView) itemView.findViewById(R.id.honor_medal_desc);
            timesView = (TextView) itemView.findViewById(R.id.honor_medal_times);
            gameButton = itemView.findViewById(R.id.honor_medal_game);
        }
    }
}
