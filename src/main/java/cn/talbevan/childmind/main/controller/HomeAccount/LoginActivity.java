/*
 * Sets up a plain page with the navigation bar, the login title and a fixed note about syncing
 * favourites and medals across devices.
 */
package cn.talbevan.childmind.main.controller.HomeAccount;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 登录页 (ActivityLauncher.openLogin): a plain page with its title.
 */
public class LoginActivity extends BaseActivity {

    public static final String TITLE = "登录";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("登录后可在多台设备同步收藏和勋章");
    }
}
