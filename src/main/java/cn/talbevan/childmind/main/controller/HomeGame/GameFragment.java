/*
 * Inflates the shared plain page layout for the game tab. Once the view exists, it titles the bar,
 * hides its back button and shows a fixed coming-soon text.
 */
package cn.talbevan.childmind.main.controller.HomeGame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;

/**
 * Home tab 3 "跑跑玩": a plain page with its title.
 */
public class GameFragment extends BaseFragment {

    public static final String TITLE = "跑跑玩";

    public GameFragment() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plain_page, container, false);
    }

    @Override
    protected void onCreated() {
        enableNavBar = true;
        topNavBarView.navTitleView.setText(TITLE);
        // Hidden because this page is a home tab rather than a screen pushed on top of another.
        topNavBarView.navBackView.setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.plain_page_text)).setText("好玩的游戏就要来啦");
    }
}
