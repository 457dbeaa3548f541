/*
 * Sets the shared grid section to two columns with covers 85 dp high; everything else is
 * inherited.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import cn.talbevan.childmind.R;

/**
 * Home section dataType 2: two wide (2:1) covers to a line, with titles.
 */
public class RecommendIcon2X1Adapter extends HomeGridSectionAdapter {

    public RecommendIcon2X1Adapter(HomeRecommendFragment fragment) {
        super(fragment, 2);
        coverHeightDp = 85;
    }
}
