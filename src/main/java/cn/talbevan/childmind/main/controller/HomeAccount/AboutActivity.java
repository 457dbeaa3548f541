/*
 * Shows a plain page with the app name, followed by the installed version read from the package
 * manager.
 */
package cn.talbevan.childmind.main.controller.HomeAccount;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 关于 (ActivityLauncher.openAbout): a plain page with its title, naming the app and its version.
 */
public class AboutActivity extends BaseActivity {

    public static final String TITLE = "关于我们";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);

        // Stays empty when versionName is null or the lookup throws, so only the app name shows.
        // Otherwise the versionName is appended after " v".
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                version = " v" + info.versionName;
            }
        } catch (Exception e) {
            // no version to show
        }
        ((TextView) findViewById(R.id.plain_page_text)).setText(getString(R.string.app_name) + version);
    }
}
