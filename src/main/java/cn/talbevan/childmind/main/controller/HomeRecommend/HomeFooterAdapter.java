/*
 * A one-row section that inflates the footer layout and binds nothing, so the row always looks the
 * same.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.talbevan.childmind.R;

/**
 * The last row of a home tab's list: "没有更多了".
 */
public class HomeFooterAdapter extends HomeSectionAdapter {

    public HomeFooterAdapter(HomeRecommendFragment fragment) {
        super(fragment);
        columnCount = 1;
        setFooterMode(FOOTER_NONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_home_footer, parent, false);
        // An anonymous holder is enough because the row has no views that need updating.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public int getContentItemCount() {
        return 1;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
