/*
 * Reuses the shared grid section with three columns and the round item layout; binding and taps
 * are inherited unchanged.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import cn.talbevan.childmind.R;

/**
 * Home section dataType 5, the first block of the page: three round covers to a line, with titles.
 */
public class RecommendFirstSectionAdapter extends HomeGridSectionAdapter {

    public RecommendFirstSectionAdapter(HomeRecommendFragment fragment) {
        super(fragment, 3);
        itemLayout = R.layout.item_home_round;
    }
}
