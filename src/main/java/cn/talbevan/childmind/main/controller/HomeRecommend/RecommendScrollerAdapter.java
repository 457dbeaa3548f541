/*
 * Sets the shared banner section to a 170 dp row; creation, binding and taps all come from
 * HomeScrollerSectionAdapter.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

/**
 * Home section dataType 1: the big endless banner at the top of a tab (fragment.scrollFrame).
 */
public class RecommendScrollerAdapter extends HomeScrollerSectionAdapter {

    public RecommendScrollerAdapter(HomeRecommendFragment fragment) {
        super(fragment, 170);
    }
}
