/*
 * A one-item section at the head of the honour list. It sums UserMedalCenter's medals into a
 * single summary line and holds the game button. The totals are recomputed at every bind, so
 * refreshing the list after the medals change updates the line. The button's click listener is
 * attached once per holder and forwards to listener only when one is set.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseSectionRecyclerAdapter;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.data.UserMedalItem;

/**
 * The head of the honour tab: the honours and lit medals counted so far, and the game button,
 * which calls HeaderGameListener.onGameClick (HomePageActivity switches to the game tab).
 */
public class HomeHonorHeaderAdapter extends BaseSectionRecyclerAdapter {

    public interface HeaderGameListener {
        void onGameClick();
    }

    /**
     * May be null; a tap on the game button then does nothing.
     */
    public HeaderGameListener listener;

    public HomeHonorHeaderAdapter(Context context, HeaderGameListener listener) {
        super(context);
        this.listener = listener;
        columnCount = 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_honor_header, parent, false);
        HeaderHolder holder = new HeaderHolder(view);
        holder.gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGameClick();
                }
            }
        });
        return holder;
    }

    @Override
    public int getContentItemCount() {
        // Always exactly one header row, whatever the medal data holds.
        return 1;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards the cast in case a holder of another type reaches this section.
        if (holder instanceof HeaderHolder) {
            // Example: medals with times 2, 0 and 3, two of them lit, give 5 honours and 2 lit
            // medals.
            int honors = 0;
            int lit = 0;
            for (UserMedalItem item : UserMedalCenter.getUserMedals()) {
                honors += item.getTimes();
                if (item.isLighten()) {
                    lit++;
                }
            }
            ((HeaderHolder) holder).totalView.setText("已获得 " + honors + " 次荣誉，点亮 " + lit + " 枚勋章");
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView totalView;
        View gameButton;

        HeaderHolder(View itemView) {
            super(itemView);
            totalView = (TextView) itemView.findViewById(R.id.honor_header_total);
            gameButton = itemView.findViewById(R.id.honor_header_game);
        }
    }
}
