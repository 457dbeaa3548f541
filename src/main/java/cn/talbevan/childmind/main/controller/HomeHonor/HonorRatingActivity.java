package cn.talbevan.childmind.main.controller.HomeHonor;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 宝宝今日评分 (ActivityLauncher.openHonorRating; the 21:00 reminder notification opens it): a plain page with its title.
 */
public class HonorRatingActivity extends BaseActivity {

    public static final String TITLE = "宝宝今日评分";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("为宝宝今天的表现打分吧");
    }
}
