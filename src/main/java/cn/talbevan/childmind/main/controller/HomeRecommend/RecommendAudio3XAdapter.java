/*
 * Reuses the shared grid section with three columns and the round item layout; binding and taps
 * are inherited.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import cn.talbevan.childmind.R;

/**
 * Home section dataType 9 (listen tab): three round album covers to a line, with titles.
 */
public class RecommendAudio3XAdapter extends HomeGridSectionAdapter {

    public RecommendAudio3XAdapter(HomeRecommendFragment fragment) {
        super(fragment, 3);
        itemLayout = R.layout.item_home_round;
    }
}
