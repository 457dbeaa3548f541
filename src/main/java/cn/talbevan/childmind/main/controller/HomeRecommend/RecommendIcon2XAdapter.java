/*
 * Sets the shared grid section to two columns with covers 120 dp high; everything else is
 * inherited.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import cn.talbevan.childmind.R;

/**
 * Home section dataType 4: two covers to a line, with titles.
 */
public class RecommendIcon2XAdapter extends HomeGridSectionAdapter {

    public RecommendIcon2XAdapter(HomeRecommendFragment fragment) {
        super(fragment, 2);
        coverHeightDp = 120;
    }
}
