/*
 * Sets the shared grid section to one column with 170 dp covers and visible descriptions. It
 * overrides bindExtra to show or hide the TV-mode button for each item.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.view.View;

import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;

/**
 * Home section dataType 3: one large cover to a line, with title and description. A cartoon item
 * (jumpAction 2 or 3) also shows the "电视模式" button, which opens it in TV mode
 * (fragment.onItemClicked(item, "tvMode")).
 */
public class RecommendIcon1XAdapter extends HomeGridSectionAdapter {

    public RecommendIcon1XAdapter(HomeRecommendFragment fragment) {
        super(fragment, 1);
        coverHeightDp = 170;
        showDesc = true;
    }

    @Override
    void bindExtra(HomeItemHolder holder, final HomeItem item) {
        // Layouts without the button are skipped.
        if (holder.tvMode == null) return;
        if (item.jumpAction == 2 || item.jumpAction == 3) {
            holder.tvMode.setVisibility(View.VISIBLE);
            holder.tvMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(item, "tvMode");
                }
            });
        } else {
            holder.tvMode.setVisibility(View.GONE);
            // The listener is cleared because holders are reused; otherwise a row rebound to a
            // non-cartoon item would keep the earlier item's handler.
            holder.tvMode.setOnClickListener(null);
        }
    }
}
