/*
 * Inflates the shared plain page layout for the parent tab. Once the view exists, it titles the
 * bar, hides its back button and fills in a fixed page text.
 */
package cn.talbevan.childmind.main.controller.HomeAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;

/**
 * Home tab 4 "家长": a plain page with its title.
 */
public class HomeAccountFragment extends BaseFragment {

    public static final String TITLE = "家长";

    public HomeAccountFragment() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plain_page, container, false);
    }

    @Override
    protected void onCreated() {
        // Set in onCreated, after onCreateContentView has returned the inflated view.
        enableNavBar = true;
        topNavBarView.navTitleView.setText(TITLE);
        // Hidden because this page is a home tab rather than a screen pushed on top of another.
        topNavBarView.navBackView.setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.plain_page_text)).setText("家长中心");
    }
}
