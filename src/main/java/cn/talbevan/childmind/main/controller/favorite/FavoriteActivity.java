/*
 * Hosts three favorite lists as ViewPager tabs, in this order: audio, nursery rhymes, animation.
 * onCreate sets the layout and title, builds the pager and then registers a receiver for
 * "ActionFavUpdate"; onDestroy unregisters it. The receiver uses the "ExtraType" extra to choose
 * the fragment whose requestRefresh it calls, so that list reloads on its next onResume rather
 * than at once. The pager adapter's instantiateItem keeps the three fragment fields pointing at
 * the instances actually on screen.
 */
package cn.talbevan.childmind.main.controller.favorite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;

public class FavoriteActivity extends BaseActivity {
    @BindView(R.id.viewPager)
    protected ViewPager mViewPager;
    @BindView(R.id.tabLayout)
    protected TabLayout mTabLayout;

    /**
     * The receiver reads these fields, and instantiateItem may replace them with fragments
     * restored by the fragment manager.
     */
    private AudioFavoriteFragment audioFragment = null;
    private NurseryRhymeFavoriteFragment nurseryRhymeFragment = null;
    private AnimationFragment animationFragment = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableNavBar = true;
        setContentView(R.layout.activity_favorite);

        setupTitleBar();

        initUi();

        // Registered last, after setupViewPager has set all three fragment fields.
        registerUpdateReceiver();
    }

    private BroadcastReceiver favUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ActionFavUpdate".equals(intent.getAction())) {
                // 1: animation, 3: audio, 2: nursery rhymes
                int serialType = intent.getIntExtra("ExtraType", 1);
                if (serialType == 1) {
                    if (animationFragment != null) {
                        animationFragment.requestRefresh();
                    }
                }
                else if (serialType == 3) {
                    if (audioFragment != null) {
                        audioFragment.requestRefresh();
                    }
                }
                else if (serialType == 2) {
                    if (nurseryRhymeFragment != null) {
                        nurseryRhymeFragment.requestRefresh();
                    }
                }
            }
        }
    };
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActionFavUpdate");
        registerReceiver(favUpdateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(favUpdateReceiver);
    }

    private void setupTitleBar() {
        topNavBarView.navTitleView.setText("我的收藏");
        // Hides the line under the title bar; INVISIBLE keeps the space the line takes up.
        topNavBarView.navBarLine.setVisibility(View.INVISIBLE);
    }

    private void initUi() {
        setupViewPager();
    }

    /**
     * Fragments are created once here; instantiateItem keeps the receiver's references on the
     * instances the pager shows, which are the restored ones after a re-creation.
     */
    private void setupViewPager() {
        audioFragment = new AudioFavoriteFragment();
        nurseryRhymeFragment = new NurseryRhymeFavoriteFragment();
        animationFragment = new AnimationFragment();
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // a position; otherwise it reuses the one it has.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must match the three branches of getItem and the three tab titles set below.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? audioFragment : position == 1 ? nurseryRhymeFragment :
                        position == 2 ? animationFragment : null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page may be a restored fragment instead of the one from getItem, so the
                // matching field is updated to the page actually shown.
                Object page = super.instantiateItem(container, position);
                if (page instanceof AudioFavoriteFragment) {
                    audioFragment = (AudioFavoriteFragment) page;
                } else if (page instanceof NurseryRhymeFavoriteFragment) {
                    nurseryRhymeFragment = (NurseryRhymeFavoriteFragment) page;
                } else if (page instanceof AnimationFragment) {
                    animationFragment = (AnimationFragment) page;
                }
                return page;
            }
        };
        mViewPager.setAdapter(adapter);

        mTabLayout.setupWithViewPager(mViewPager);
        // Tapping a tab selects the matching page; swipes are kept in sync by setupWithViewPager.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Titles are set after setupWithViewPager has built the tabs from the adapter, and
        // getTabAt(0..2) relies on the count being 3.
        mTabLayout.getTabAt(0).setText("音频");
        mTabLayout.getTabAt(1).setText("动画儿歌");
        mTabLayout.getTabAt(2).setText("动画");
    }
}
