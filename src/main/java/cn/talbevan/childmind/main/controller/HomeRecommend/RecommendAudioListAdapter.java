/*
 * Uses the shared grid section with one column and the list item layout; binding and taps come
 * from HomeGridSectionAdapter.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import cn.talbevan.childmind.R;

/**
 * Home section dataType 10 (listen tab): a list of albums or chapters, each with cover, title, description and a play icon.
 */
public class RecommendAudioListAdapter extends HomeGridSectionAdapter {

    public RecommendAudioListAdapter(HomeRecommendFragment fragment) {
        super(fragment, 1);
        itemLayout = R.layout.item_home_list;
    }
}
