/*
 * Looks up the shared item views once per inflated row, so binders do not search the view tree on
 * every bind. Views missing from a given item_home_* layout stay null, so callers must check desc,
 * tvMode and play before use, as HomeHistoryAdapter and RecommendIcon1XAdapter do.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;

/**
 * Row holder of the home sections' item layouts (item_home_*): cover, title, and where the
 * layout has them, description, TV-mode button and play icon (null otherwise).
 */
class HomeItemHolder extends RecyclerView.ViewHolder {
    ImageView cover;
    TextView title;
    TextView desc;
    TextView tvMode;
    ImageView play;

    HomeItemHolder(View itemView) {
        super(itemView);
        cover = (ImageView) itemView.findViewById(R.id.home_item_cover);
        title = (TextView) itemView.findViewById(R.id.home_item_title);
        desc = (TextView) itemView.findViewById(R.id.home_item_desc);
        tvMode = (TextView) itemView.findViewById(R.id.home_item_tv);
        play = (ImageView) itemView.findViewById(R.id.home_item_play);
    }
}
