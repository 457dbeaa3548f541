/*
 * Shows the shared plain-page layout with the top navigation bar titled TITLE and a fixed hint
 * line. It runs no search itself.
 */
package cn.talbevan.childmind.main.controller.Search;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 搜索 (ActivityLauncher.openSearch, the home nav's search button): a plain page with its title.
 */
public class SearchActivity extends BaseActivity {

    public static final String TITLE = "搜索";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("搜索动画、儿歌和故事");
    }
}
