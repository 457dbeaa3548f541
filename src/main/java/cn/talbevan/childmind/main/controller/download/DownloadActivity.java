/*
 * Hosts the three download tabs in a ViewPager and keeps a single nav bar button in step with
 * whichever tab shows. The button's label is not stored; refreshEditButton reads it from the shown
 * fragment's view, where a visible bottom bar means edit mode. currentPage tracks the shown tab,
 * and switching tabs first ends edit mode on the old one. A DownloadEventListener, registered in
 * onCreate and removed in onDestroy, re-reads the label after download events.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.download.services.ChapterDownloader;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * "我的缓存": the downloads in three tabs — 故事 (DownloadAudioFragment, type 3), 动画儿歌
 * (DownloadMusicFragment, type 2) and 动画 (DownloadAnimationFragment, the type 1 serials, each
 * opening AnimationLevelTwoActivity). The nav bar's "编辑" button toggles the shown tab's edit
 * mode (select, select all, delete); leaving a tab leaves its edit mode.
 */
public class DownloadActivity extends BaseActivity implements DownloadEventListener.Target {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView editButton;

    private DownloadAudioFragment audioFragment;
    private DownloadMusicFragment musicFragment;
    private DownloadAnimationFragment animationFragment;

    /**
     * Index of the shown tab, changed only in onPageSelected; 0 is the first tab.
     */
    private int currentPage = 0;
    private DownloadEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableNavBar = true;
        setContentView(R.layout.activity_download);

        topNavBarView.navTitleView.setText("我的缓存");
        topNavBarView.navBarLine.setVisibility(View.INVISIBLE);
        editButton = createNavTextButton(this, topNavBarView.navRightView);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                toggleEditMode(currentPage);
                refreshEditButton();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        setupViewPager();

        // The edit button follows the tab's edit state, which a deletion that empties the list
        // ends.
        listener = new DownloadEventListener(this);
        ChapterDownloader.addListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A tab may have left edit mode while another screen showed, so the label is read again.
        refreshEditButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChapterDownloader.removeListener(listener);
    }

    /**
     * A text button ("编辑") in the nav bar's right area.
     */
    static TextView createNavTextButton(BaseActivity activity, android.view.ViewGroup parent) {
        TextView button = new TextView(activity);
        button.setText("编辑");
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(activity.getResources().getColor(R.color.download_accent));
        // 12dp of side padding converted to pixels; for example, 36 px at density 3.0.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(pad, 0, pad, 0);
        // The button matches the nav area's height, and its width follows the text.
        parent.addView(button, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * A list is in edit mode while its bottom bar (content_bottom_view) shows.
     */
    private static boolean isEditing(View root) {
        if (root == null) {
            return false;
        }
        View bar = root.findViewById(R.id.content_bottom_view);
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    private Fragment getPage(int position) {
        return position == 0 ? audioFragment : position == 1 ? musicFragment : animationFragment;
    }

    private void toggleEditMode(int position) {
        Fragment page = getPage(position);
        // A fragment whose view hasn't been created has no list to edit, so the toggle is skipped.
        if (page == null || page.getView() == null) {
            return;
        }
        // The audio tab and the DownloadListFragment tabs are separate types, each with its own
        // toggleEditMode; any other page is left alone.
        if (page instanceof DownloadAudioFragment) {
            ((DownloadAudioFragment) page).toggleEditMode();
        } else if (page instanceof DownloadListFragment) {
            ((DownloadListFragment<?>) page).toggleEditMode();
        }
    }

    private void refreshEditButton() {
        Fragment page = getPage(currentPage);
        // A page without a view counts as not editing, so the label falls back to "编辑".
        boolean editing = page != null && isEditing(page.getView());
        editButton.setText(editing ? "完成" : "编辑");
    }

    private void setupViewPager() {
        // getItem hands out these same instances by position, which lets getPage reach the
        // fragment of the shown tab.
        audioFragment = new DownloadAudioFragment();
        musicFragment = new DownloadMusicFragment();
        animationFragment = new DownloadAnimationFragment();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                return getPage(position);
            }
        };
        // A limit of 2 keeps all three tabs created, so their views exist when the button toggles
        // them or the label is read.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPage still holds the tab being left, so its edit mode is ended before the
                // index moves.
                Fragment old = getPage(currentPage);
                if (old != null && isEditing(old.getView())) {
                    toggleEditMode(currentPage);
                }
                currentPage = position;
                refreshEditButton();
            }
        });
        // The titles are set after setupWithViewPager, which creates the three tabs from the
        // adapter's count.
        tabLayout.getTabAt(0).setText("故事");
        tabLayout.getTabAt(1).setText("动画儿歌");
        tabLayout.getTabAt(2).setText("动画");
    }

    @Override
    public void onDownloadEvent(Uri uri) {
        if (!isFinishing()) {
            // Posted, so the lists have handled the same event (a deletion may end their edit
            // mode) before the button is read.
            editButton.post(new Runnable() {
                @Override
                public void run() {
                    refreshEditButton();
                }
            });
        }
    }
}
