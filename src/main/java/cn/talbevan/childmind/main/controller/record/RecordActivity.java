/*
 * Shows the play-record page as a plain page: the nav bar title 播放记录 and a fixed line of text. It
 * reads the requested record type from the intent into recordType, which is 0 when the extra is
 * absent.
 */
package cn.talbevan.childmind.main.controller.record;

import android.os.Bundle;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

/**
 * 播放记录 (ActivityLauncher.openRecord): a plain page with its title. The record type comes as
 * the int extra EXTRA_RECORD_TYPE (absent: all records).
 */
public class RecordActivity extends BaseActivity {

    public static final String EXTRA_RECORD_TYPE = "EXTRA_RECORD_TYPE";
    public static final String TITLE = "播放记录";

    /** The record type asked for, 0 when none was given. */
    public int recordType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation bar is enabled before the layout is set.
        enableNavBar = true;
        setContentView(R.layout.activity_plain_page);
        // When the extra is missing the default is 0.
        recordType = getIntent().getIntExtra(EXTRA_RECORD_TYPE, 0);
        topNavBarView.navTitleView.setText(TITLE);
        ((TextView) findViewById(R.id.plain_page_text)).setText("看过和听过的内容会记录在这里");
    }
}
