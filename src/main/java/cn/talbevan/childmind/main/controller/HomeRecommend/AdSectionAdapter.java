/*
 * A one-column grid section with covers set to 100 dp high. It hides the title line of any item
 * whose title is null or empty.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.view.View;

import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;

/**
 * Home section dataType 7: advertising pictures, one full-width cover to a line; the title line
 * shows only when the item has a title. A tap opens the item as any other (often a web page).
 */
public class AdSectionAdapter extends HomeGridSectionAdapter {

    public AdSectionAdapter(HomeRecommendFragment fragment) {
        super(fragment, 1);
        coverHeightDp = 100;
    }

    @Override
    void bindExtra(HomeItemHolder holder, HomeItem item) {
        // Guarded because the holder's title view can be null, as the base adapter's own checks
        // allow.
        if (holder.title != null) {
            holder.title.setVisibility(item.title == null || item.title.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
