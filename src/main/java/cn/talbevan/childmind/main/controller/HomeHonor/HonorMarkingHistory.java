/*
 * Sets up a plain page with the navigation bar, the rating history title and a fixed note that the
 * child's daily scores will be recorded there.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 宝宝今日评分历史 (ActivityLauncher.openHonorMarkingHistory; an Activity despite the name): a plain page with its title.
 */
public class HonorMarkingHistory extends BaseActivity {

    public static final String TITLE = "评分历史";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("宝宝每天的评分会记录在这里");
    }
}
