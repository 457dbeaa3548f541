/*
 * Sets up a plain page with the navigation bar, the honour medal title and a fixed note that the
 * child's lit medals will be shown there.
 */
package cn.talbevan.childmind.main.controller.HomeHonor;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 宝宝荣耀勋章 (ActivityLauncher.openHonorMedal): a plain page with its title.
 */
public class HonorMedalActivity extends BaseActivity {

    public static final String TITLE = "宝宝荣耀勋章";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("宝宝点亮的荣耀勋章会显示在这里");
    }
}
