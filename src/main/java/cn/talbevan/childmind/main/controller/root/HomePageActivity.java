/*
 * Runs the app's five-tab home screen and decides what covers it at launch: a splash image with a
 * launch sound while the application's launchTime is 0, an introduction fragment on first install
 * followed by a tappable mask overlay, and then update, sign-in and medal dialogs. Every launch
 * path ends in enterHomePage, called from onCreate when nothing covers the screen, or from
 * hideSplashLoadingView or hideIntroduceFragment once the covering view goes. The boolean flags
 * record which overlay is up and whether the app was entered. onResume checks the sign-in and
 * medal dialogs again each time the screen returns. A system-object notification keeps the parent
 * tab's red dot and the update prompt current.
 */
package cn.talbevan.childmind.main.controller.root;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.base.controller.ActivityHelper;
import cn.talbevan.childmind.base.view.BaseViewPager;
import cn.talbevan.childmind.main.AlarmReceiver;
import cn.talbevan.childmind.main.controller.HomeAccount.HomeAccountFragment;
import cn.talbevan.childmind.main.controller.HomeGame.GameFragment;
import cn.talbevan.childmind.main.controller.HomeHonor.HomeHonorHeaderAdapter;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorFragment;
import cn.talbevan.childmind.main.controller.HomeHonor.HonorMedalAdapter;
import cn.talbevan.childmind.main.controller.HomeRecommend.HomeRecommendFragment;
import cn.talbevan.childmind.main.controller.Popup.FilterPopup;
import cn.talbevan.childmind.main.controller.puzzleGame.PuzzleActivity;
import cn.talbevan.childmind.main.controller.root.view.MainTab;
import cn.talbevan.childmind.main.dialog.MedalAnimationDialogActivity;
import cn.talbevan.childmind.main.dialog.DialogHelper;
import cn.talbevan.childmind.main.dialog.MedalDialog;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.info.BuildInfo;
import cn.talbevan.childmind.model.network.UserHttpHelper;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.DateUtils;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.view.RecycleImageView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.networkbench.agent.impl.NBSAppAgent;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HomePageActivity extends BaseActivity implements HomeHonorHeaderAdapter.HeaderGameListener, HonorMedalAdapter.MedalGameListener, NotificationObserver {
	@BindView(R.id.home_viewPager)
	BaseViewPager mViewPager;
	@BindView(R.id.home_tabLayout)
	TabLayout mTabLayout;
	/**
	 * Static, so it is shared by every instance of this screen and can be set before it resumes;
	 * onResume resets it to 0, so the jump happens once.
	 */
	public static int SKIP_GAME = 0; // 为1时在onResume中切换到游戏页
	ArrayList<MainTab> tabsArray;
	// 缓存的Fragment
	public HomeAccountFragment homeAccountFragment;
	public HomeRecommendFragment homeCartoonFragment;
	public HomeRecommendFragment homeAudioFragment;
	public HomeIntroduceFragment homeIntroduceFragment;
	public HonorFragment honorFragment;
	public GameFragment homeGameFragment;
	/**
	 * Stays false until enterHomePage runs; checkSignAction does nothing before then, and update
	 * notifications cannot prompt before then.
	 */
	boolean didEnterApp;
	boolean isShowIntroduceView;
	/**
	 * True from showSplashLoadingView until the fade starts; it also guards the click handler, so
	 * only the first tap or sound completion starts the fade.
	 */
	boolean isShowSplashLoadingView;
	/**
	 * Set together with the introduction and cleared at the end of enterHomePage, so only the
	 * entry that follows the introduction skips the sign-in dialog; the next onResume checks it
	 * instead.
	 */
	boolean didShowIntroduceView;

	RecycleImageView homeLoadingView; // 启动页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranslucentStatus();
		setContentView(R.layout.activity_home);

		initContentView();
		BaseApplication.getInstance().registerActivity(this);

		if (BuildInfo.isEnableTingYun()) {
			NBSAppAgent.setLicenseKey("YOUR_TINGYUN_LICENSE_KEY").withLocationServiceEnabled(true).startInApplication(getApplicationContext());
		}

		// The splash shows only while the application's launchTime is still 0.
		if (BaseApplication.getInstance().launchTime == 0) {
			showSplashLoadingView();
		}

		// On first install the introduction takes over and its hide path enters the home page. If
		// the splash is up, hideSplashLoadingView enters it later. With neither overlay, the home
		// page is entered here and the stored age is posted.
		if (SPF.getFirstInstall()) {
			showIntroduceFragment();
		}
		else if (!isShowSplashLoadingView) {
			enterHomePage();

			UserHttpHelper.postAge();
		}

		if (ActivityHelper.checkActivity(this)) {
		}
		AlarmReceiver.cancelNotification(this);
	}

	// 点击启动页
	@OnClick(R.id.root_dialog_view)
	public void onClickSplashLoadingView() {
		// Both a tap and the end of the launch sound call this. The flag is cleared at once, so
		// only the first caller starts the 200 ms fade and the second call does nothing.
		if (isShowSplashLoadingView) {
			isShowSplashLoadingView = false;
			AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
			alphaAnimation.setDuration(200);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rootDialogFl.setAnimation(null);
					hideSplashLoadingView();
				}
			});
			rootDialogFl.startAnimation(alphaAnimation);
		}
	}

	private void showSplashLoadingView() {
		if (!isShowSplashLoadingView) {
			isShowSplashLoadingView = true;
			rootDialogFl.setVisibility(View.VISIBLE);

			// Built in code and added full size to the dialog container; hideSplashLoadingView
			// removes it and drops this reference.
			homeLoadingView = new RecycleImageView(rootDialogFl.getContext());
			homeLoadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			homeLoadingView.setImageResource(R.drawable.homepage_loading);
			rootDialogFl.addView(homeLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// When the launch sound ends, the splash dismisses itself the same way a tap would.
			AudioHelper.playAssetSound("launch.mp3").setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onClickSplashLoadingView();
				}
			});
		}
	}

	// 显示引导页
	private void showIntroduceFragment() {
		if (!isShowIntroduceView) {

			isShowIntroduceView = true;
			didShowIntroduceView = true;

			// The fragment is built only if none is cached. It is given a reference to this
			// activity before it replaces the contents of root_mast_view.
			if (homeIntroduceFragment == null) {
				rootMastView.setVisibility(View.VISIBLE);
				homeIntroduceFragment = (HomeIntroduceFragment) Fragment.instantiate(this, HomeIntroduceFragment.class.getName());
				homeIntroduceFragment.homePageActivity = this;
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.root_mast_view, homeIntroduceFragment);
				transaction.commit();
			}
		}
	}

	// 隐藏引导页
	public void hideIntroduceFragment() {
		// The flag is cleared first, so repeated calls are ignored. enterHomePage runs at once,
		// while the 200 ms fade and the removal of the fragment finish later.
		if (isShowIntroduceView) {
			isShowIntroduceView = false;

			if (homeIntroduceFragment != null) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
				alphaAnimation.setDuration(200);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						removeIntroduceFragment();
					}
				});
				rootMastView.startAnimation(alphaAnimation);
			}

			enterHomePage();
		}
	}

	/**
	 * Runs when the introduction's fade ends. It removes the fragment and clears the cache, then
	 * fills the same container with a translucent overlay holding two mask images. A tap on the
	 * overlay empties and hides the container.
	 */
	private void removeIntroduceFragment() {
		rootMastView.setAnimation(null);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove(homeIntroduceFragment);
		transaction.commit();
		homeIntroduceFragment = null;

		RelativeLayout relativeLayout = new RelativeLayout(this);
		// ARGB colour: alpha 0xAA is 170 of 255, so the black is about two-thirds opaque.
		relativeLayout.setBackgroundColor(0xAA000000);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootMastView.addView(relativeLayout, params);

		ImageView topMaskImage = new ImageView(this);
		topMaskImage.setImageResource(R.drawable.mask_1);
		// The mask heights scale 322 and 270 by screen width over 720. On a screen 1080 wide, the
		// top mask is 1080*322/720 = 483 tall and the bottom mask is 1080*270/720 = 405.
		RelativeLayout.LayoutParams topMaskParams = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(this), (int) (ScreenUtils.getScreenWidth(this) * 322.f / 720));
		relativeLayout.addView(topMaskImage, topMaskParams);

		ImageView bottomMaskImage = new ImageView(this);
		bottomMaskImage.setImageResource(R.drawable.mask_2);
		RelativeLayout.LayoutParams bottomMaskParams = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(this), (int) (ScreenUtils.getScreenWidth(this) * 270.f / 720));
		bottomMaskParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(bottomMaskImage, bottomMaskParams);

		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootMastView.removeAllViews();
				rootMastView.setVisibility(View.GONE);
			}
		});
	}

	private void hideSplashLoadingView() {
		// The launch sounds are released before the container is hidden. The container is then
		// made invisible, its alpha reset to 1 and emptied.
		AudioHelper.releasAllSound();

		rootDialogFl.setVisibility(View.INVISIBLE);
		rootDialogFl.setAlpha(1);
		rootDialogFl.removeAllViews();
		homeLoadingView = null;

		// If the introduction is still showing, hideIntroduceFragment enters the home page
		// instead, so entry is not started from here.
		if (!isShowIntroduceView) {
			enterHomePage();
		}
	}

	private void enterHomePage() {
		// didEnterApp is set first because checkSignAction requires it.
		didEnterApp = true;
		checkInitDialog();
		if (!didShowIntroduceView) {
			checkSignAction();
		}
		// An age object whose ageID is 1 starts the user on tab 1 instead of tab 0.
		if (DataCenter.getCurrentAgeObj().ageID == 1) {
			mViewPager.setCurrentItem(1);
		}
		didShowIntroduceView = false;
	}

	// 签到弹窗
	private boolean checkSignAction() {
		boolean isNeed = false;
		// Shows at most once per calendar day: the stored login time is replaced with now before
		// the dialog shows, so later resumes on the same day return false. Returning true makes
		// onResume skip the medal check.
		if (didEnterApp && !DateUtils.isSameDay(System.currentTimeMillis(), SPF.getLoginTime())) {
			UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_LOGIN);
			isNeed = true;
			SPF.setLoginTime(System.currentTimeMillis());
			final MedalDialog dialog = DialogHelper.showMedalDialog(this, "签到成功", "",
					R.drawable.medal_sign, -1, -1, null);
			dialog.setConfirmText("    确 定    ");
			dialog.setListener(new MedalDialog.MedalListener() {
				@Override
				public void onConfirm() {
					// Calling onResume after the user confirms runs the checks again. Sign-in now
					// returns false, so a pending medal dialog follows straight away.
					onResume();
					dialog.dismiss();
				}
			});
		}
		return isNeed;
	}

	private boolean checkMedalLighten() {
		boolean isNeed = false;
		// A stored IsLighten of 1 marks a pending medal. Both branches reset it to 0, so each
		// medal is shown once. Prize type 4 gets an in-place dialog whose confirm button opens the
		// share dialog; any other type opens MedalAnimationDialogActivity.
		if (SPF.getIsLighten() == 1) {
			isNeed = true;
			if (SPF.getPrizeType() == 4) {
				SPF.setIsLighten(0);
				final MedalDialog dialog = DialogHelper.showMedalDialog(this, UserMedalCenter.getMedalTitle(SPF.getUserMedalItem()),
						UserMedalCenter.getMedalContent(SPF.getUserMedalItem()),
						UserMedalCenter.getMedalIcon(SPF.getUserMedalItem()),
						SPF.getUserMedalItem().getType(), 1, null);
				dialog.setConfirmText("炫耀一下");
				dialog.setListener(new MedalDialog.MedalListener() {
					@Override
					public void onConfirm() {
						DialogHelper.showMedalShareDialog(HomePageActivity.this,
								UserMedalCenter.getMedalTitle(SPF.getUserMedalItem()),
								"medal_" + SPF.getUserMedalItem().getType(), 5,
								UserMedalCenter.getMedalIcon(SPF.getUserMedalItem()), true);
						dialog.dismiss();
					}
				});
			}
			else {
				SPF.setIsLighten(0);
				Intent intent = new Intent();
				intent.setClass(this, MedalAnimationDialogActivity.class);
				startActivity(intent);
			}
		}
		return isNeed;
	}

	/**
	 * Static, so once true it stays true across new instances of this activity while the class
	 * stays loaded, and the update prompt is not repeated.
	 */
	public static boolean showInitDialog;

	private void checkInitDialog() {
		// 更新弹窗
		if (!showInitDialog) {
			// Baidu channel builds let the Baidu update SDK run its own check. Other builds show
			// this app's upgrade dialog only when the system object reports a new version.
			if (BuildInfo.isBaiduChannel()) {
				BDAutoUpdateSDK.asUpdateAction(this, new UICheckUpdateCallback() {
					@Override
					public void onCheckComplete() {
					}
				});
			}
			else {
				if (DataCenter.getSystemObj().hasNewVersion()) {
					DialogHelper.showVersionUpgradeDialog(this);
				}
			}

			// Counted only once a prompt was possible, so a system object that arrives later
			// still prompts (through "Key_UPDATE_SYSTEMOBJ").
			showInitDialog = BuildInfo.isBaiduChannel() || DataCenter.getSystemObj().hasNewVersion();
		}
	}

	// 生日选择
	public void onBirthConfirm(final int year, final int month, final int day) {
		// Month and day are not zero-padded, e.g. "2015-3-7". SimpleDateFormat still parses single
		// digits for "MM" and "dd" when they are followed by a delimiter or the end of the text.
		// If parsing throws, the age is already stored and posted, and both tabs keep their old age.
		SPF.setAgeData(year + "-" + month + "-" + day);
		UserHttpHelper.postAge();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			// Tab 0 is handed the new age directly. Tab 1 reloads only if its view already exists.
			AgeObj age = FilterPopup.getAgeForBirthday(df.parse(year + "-" + month + "-" + day));
			DataCenter.setCurrentAgeObj(age);
			if (homeCartoonFragment != null) {
				homeCartoonFragment.changeAge(age);
			}
			if (homeAudioFragment != null && homeAudioFragment.getView() != null) {
				homeAudioFragment.onRetry();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 切换到主Tab页
	 *
	 * @param index Tab序号
	 */
	public void swtichMainTabTo(int index) {
		// Passing false switches pages without the smooth scroll.
		mViewPager.setCurrentItem(index, false);
	}

	// 初始化页面
	public void initContentView() {
		mViewPager.setAdapter(new HomePageAdapter(getSupportFragmentManager()));
		mViewPager.setScrollble(false);
		// setupWithViewPager creates one tab per adapter page, so getTabAt(0) to getTabAt(4) exist
		// for the five pages that getCount reports.
		mTabLayout.setupWithViewPager(mViewPager);

		// The order of tabsArray must match the tab positions. The selection listener indexes it
		// by position, and the red dot is at index 4.
		tabsArray = new ArrayList<MainTab>();
		MainTab tab;
		tab = new MainTab(mTabLayout.getTabAt(0), "跑跑看", R.drawable.m_tab_1, R.drawable.m_tab_1_sel, R.color.child_color4, R.color.child_color1);
		tab.setHighLight(true);
		tabsArray.add(tab);
		tab = new MainTab(mTabLayout.getTabAt(1), "跑跑听", R.drawable.m_tab_2, R.drawable.m_tab_2_sel, R.color.child_color4, R.color.child_color1);
		tab.setHighLight(false);
		tabsArray.add(tab);
		tab = new MainTab(mTabLayout.getTabAt(2), "成就", R.drawable.m_tab_5, R.drawable.m_tab_5_sel, R.color.child_color4, R.color.child_color7);
		tab.setHighLight(false);
		tabsArray.add(tab);
		tab = new MainTab(mTabLayout.getTabAt(3), "跑跑玩", R.drawable.m_tab_3, R.drawable.m_tab_3_sel, R.color.child_color4, R.color.child_color1);
		tab.setHighLight(false);
		tabsArray.add(tab);
		tab = new MainTab(mTabLayout.getTabAt(4), "家长", R.drawable.m_tab_4, R.drawable.m_tab_4_sel, R.color.child_color4, R.color.child_color1);
		tab.setHighLight(false);
		tabsArray.add(tab);

		// The red dot on the parent tab mirrors the system object's new-version flag.
		// onReceivedNotification updates it later.
		if (DataCenter.getSystemObj().hasNewVersion()) {
			tabsArray.get(4).showRedDot(true);
		} else {
			tabsArray.get(4).showRedDot(false);
		}

		// 注册版本更新通知
		NotificationCenter.register(this, "Key_UPDATE_SYSTEMOBJ");

		// Only tab 2 also enlarges and shrinks its icon. Analytics events fire for every tab
		// except 2.
		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = tab.getPosition();
				tabsArray.get(index).setHighLight(true);
				if (index == 2) {
					tabsArray.get(index).setBigIcon(true);
				}
				mViewPager.setCurrentItem(index);

				switch(index) {
					case 0:
						MobclickAgent.onEvent(HomePageActivity.this, "clickRecommend"); break;
					case 1:
						MobclickAgent.onEvent(HomePageActivity.this, "clickChannel"); break;
					case 3:
						MobclickAgent.onEvent(HomePageActivity.this, "clickGame"); break;
					case 4:
						MobclickAgent.onEvent(HomePageActivity.this, "clickMy"); break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int index = tab.getPosition();
				tabsArray.get(index).setHighLight(false);
				if (index == 2) {
					tabsArray.get(index).setBigIcon(false);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// do nothing
			}
		});

		// Puzzle piece width comes from screen height. Up to 800 gives 90, 801 to 1919 gives 170,
		// and 1920 or more gives 240. For example, a height of 1280 gives 170.
		if (ScreenUtils.getScreenHeight(this) <= 800) {  // 小屏
			PuzzleActivity.pieceWidth = 90;
		} else if (ScreenUtils.getScreenHeight(this) > 800 && ScreenUtils.getScreenHeight(this) < 1920) {  // 中屏
			PuzzleActivity.pieceWidth = 170;
		} else {  // 大屏
			PuzzleActivity.pieceWidth = 240;
		}
	}

	// 两秒钟内连续点击两次返回
	public long firstClickBack;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				long curTime = System.currentTimeMillis();
				// firstClickBack starts at 0, so the first press always exceeds 2000 ms and only
				// shows the toast. A second press within 2000 ms of it exits. Both paths consume
				// the key.
				if (curTime - firstClickBack > 2000) {
					Toast.makeText(this, "再按一次返回键，退出程序", Toast.LENGTH_SHORT).show();
					firstClickBack = curTime;
					return true;
				} else {
					exit();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// Unregistering before finish keeps update notifications from reaching the screen while it
		// finishes. Recorded user behaviour is uploaded on the way out.
		NotificationCenter.unregister(this, "Key_UPDATE_SYSTEMOBJ");
		UserBehavior.upload();
		finish();
	}

	// A screen destroyed another way (e.g. recreated) must not answer later updates with a dialog.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.unregister(this, "Key_UPDATE_SYSTEMOBJ");
	}

	@Override
	public void onReceivedNotification(CMNotification notification) {
		if (notification.name.equals("Key_UPDATE_SYSTEMOBJ")) {
			if (DataCenter.getSystemObj().hasNewVersion()) {
				// The prompt is offered only after entry and while neither overlay is up. Before
				// that, enterHomePage's own checkInitDialog covers it, and checkInitDialog itself
				// skips once showInitDialog is set. The red dot is updated either way.
				if (didEnterApp && !(isShowSplashLoadingView || isShowIntroduceView)) {
					checkInitDialog();
				}
				tabsArray.get(4).showRedDot(true);
			} else {
				tabsArray.get(4).showRedDot(false);
			}
		}
	}

	/**
	 * Both game callbacks from the honor adapters lead to the game tab at position 3, with the
	 * default page-switch animation.
	 */
	@Override
	public void onGameClick() {
		mViewPager.setCurrentItem(3);  // 切换到Tab
	}

	@Override
	public void enterGame() {
		mViewPager.setCurrentItem(3);  // 切换到Tab
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (SKIP_GAME == 1) {
			mViewPager.setCurrentItem(3);
			SKIP_GAME = 0;
		}

		// 签到、勋章
		if (!checkSignAction()) {
			// The medal check runs only when no sign-in dialog appeared on this resume, so the two
			// dialogs never open together. confirming sign-in leads back here.
			checkMedalLighten();
		}
	}

	/**
	 * Pages 0 to 4 map to the cartoon, audio, honor, game and account fragments. getItem returns
	 * the cached activity field when it is set. Otherwise it creates the fragment with a
	 * "position" argument and stores it in that field. Any other position returns null.
	 */
	class HomePageAdapter extends FragmentPagerAdapter {
		FragmentManager fm;

		public HomePageAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			if (position == 0) {
				if (homeCartoonFragment != null) {
					fragment = homeCartoonFragment;
				} else {
					homeCartoonFragment = (HomeRecommendFragment) Fragment.instantiate(HomePageActivity.this, HomeRecommendFragment.class.getName(), bundle);
					fragment = homeCartoonFragment;
				}
			} else if (position == 1) {
				if (homeAudioFragment != null) {
					fragment = homeAudioFragment;
				} else {
					homeAudioFragment = (HomeRecommendFragment) Fragment.instantiate(HomePageActivity.this, HomeRecommendFragment.class.getName(), bundle);
					fragment = homeAudioFragment;
				}
			} else if (position == 2) {
				if (honorFragment != null) {
					fragment = honorFragment;
				} else {
					honorFragment = (HonorFragment) Fragment.instantiate(HomePageActivity.this, HonorFragment.class.getName(), bundle);
					fragment = honorFragment;
				}
			} else if (position == 3) {
				if (homeGameFragment != null) {
					fragment = homeGameFragment;
				} else {
					homeGameFragment = (GameFragment) Fragment.instantiate(HomePageActivity.this, GameFragment.class.getName(), bundle);
					fragment = homeGameFragment;
				}
			} else if (position == 4) {
				if (homeAccountFragment != null) {
					fragment = homeAccountFragment;
				} else {
					homeAccountFragment = (HomeAccountFragment) Fragment.instantiate(HomePageActivity.this, HomeAccountFragment.class.getName(), bundle);
					fragment = homeAccountFragment;
				}
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 5;
		}
	}
}
