/*
 * Sets the shared banner section to a 110 dp row; if bound after the top banner, it replaces it as
 * fragment.scrollFrame.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

/**
 * Home section dataType 8: a second, lower endless banner inside the page (fragment.scrollFrame
 * while it is the last banner bound).
 */
public class RecommendScroller2Adapter extends HomeScrollerSectionAdapter {

    public RecommendScroller2Adapter(HomeRecommendFragment fragment) {
        super(fragment, 110);
    }
}
