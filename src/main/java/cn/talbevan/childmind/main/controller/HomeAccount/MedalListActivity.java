/*
 * Sets up a plain page with the navigation bar, the medal list title and a fixed note that the
 * child's medals will be listed there.
 */
package cn.talbevan.childmind.main.controller.HomeAccount;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 勋章列表 (ActivityLauncher.openMedalList): a plain page with its title.
 */
public class MedalListActivity extends BaseActivity {

    public static final String TITLE = "我的勋章";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("宝宝获得的勋章会显示在这里");
    }
}
