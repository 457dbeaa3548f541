/*
 * Tests HomePageActivity's start-up flows: splash, first-install guide, daily sign-in, medal and
 * update dialogs, tabs, back-to-exit and the daily reminder alarm. reset() puts back the statics
 * and preferences that decide which of these appear, so each test turns on only the one it checks.
 * start() records every controller in `all` and the newest in `ctl`, and end() tears down any not
 * yet destroyed. The static helpers poll with short real sleeps and main-looper advances so
 * network-driven dialogs can appear.
 */
package cn.talbevan.childmind.main.controller.root;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;

import cn.talbevan.childmind.*;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.main.AlarmReceiver;
import cn.talbevan.childmind.main.dialog.*;
import cn.talbevan.childmind.model.data.*;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.utils.DateUtils;
import cn.talbevan.utils.sharesdk.ShareDialog;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
	/**
	 * Controller of the most recent start(), used to pause and resume that screen.
	 */
	public static ActivityController<HomePageActivity> ctl;
	static List<ActivityController<HomePageActivity>> all = new ArrayList<>();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void reset() throws Exception {
		// A 4000 ms sound length sets how long the splash waits for its launch sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
		all.clear();
		// A non-zero launchTime keeps the splash away; coldStartSplash sets 0 to get it.
		BaseApplication.getInstance().launchTime = 1;
		SPF.setFirstInstall(false);
		// A login time of now counts as already signed in today; dailySignIn sets 0 to get the
		// sign-in dialog.
		SPF.setLoginTime(System.currentTimeMillis());
		HomePageActivity.showInitDialog = true;
		// Clears DataCenter's cached age and system objects so nothing carries over from the
		// previous test.
		field(DataCenter.class, "currentAgeObj").set(null, null);
		field(DataCenter.class, "systemObj").set(null, null);
	}

	@After
	public void end() {
		// Skips screens a test has already destroyed itself, as updateDialog does.
		for (ActivityController<HomePageActivity> c : all) if (!c.get().isDestroyed()) c.pause().stop().destroy();
	}

	public static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static HomePageActivity start() {
		all.add(ctl = Robolectric.buildActivity(HomePageActivity.class).setup());
		return ctl.get();
	}

	public static void waitFor(Callable<Boolean> c) throws Exception {
		// At most 500 rounds of a 20 ms real sleep plus a 20 ms looper advance, then a final
		// assert.
		for (int i = 0; i < 500 && !c.call(); i++) idle(20);
		assertTrue(c.call());
	}

	public static void idle(long ms) throws InterruptedException {
		Thread.sleep(20);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	public static boolean opened(Activity a, String name) {
		// Consumes the next started activity, so each call checks a different launch.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith(name);
	}

	static String title(Dialog d) {
		return ((TextView) d.findViewById(R.id.title)).getText().toString();
	}

	@Test // splash ends by launch.mp3 or a tap, once per process; an update waits for its end
	public void coldStartSplash() throws Exception {
		BaseApplication.getInstance().launchTime = 0;
		HomePageActivity.showInitDialog = false;
		// Version "9" is treated as newer than the app, so an update is offered, but only after
		// the splash ends.
		DataCenter.getSystemObj().version = "9";
		HomePageActivity a = start();
		assertEquals(1, a.rootDialogFl.getChildCount());
		NotificationCenter.notifyObserver(DataCenter.NOTIF_UPDATE_SYSTEMOBJ);
		assertNull(ShadowDialog.getLatestDialog());
		// 4500 ms covers the 4000 ms launch sound plus its 100 ms preparation.
		idle(4500);
		assertEquals(View.INVISIBLE, a.rootDialogFl.getVisibility());
		assertTrue(a.didEnterApp && ShadowDialog.getLatestDialog() instanceof VersionUpgradeDialog);
		// A second start in the same process skips the splash.
		assertNotEquals(View.VISIBLE, start().rootDialogFl.getVisibility());
		BaseApplication.getInstance().launchTime = 0;
		a = start();
		// A tap on the splash ends it without waiting for the sound.
		a.rootDialogFl.performClick();
		idle(300);
		assertTrue(a.didEnterApp && a.rootDialogFl.getChildCount() == 0);
	}

	@Test // guide → onBirthConfirm → age, flag, both tabs; mask
	public void firstInstallGuide() throws Exception {
		SPF.setFirstInstall(true);
		final HomePageActivity a = start();
		int y = Calendar.getInstance().get(Calendar.YEAR) - 4;
		a.homeIntroduceFragment.setBirthday(y, 3, 7);
		a.homeIntroduceFragment.getView().findViewById(R.id.introduce_confirm).performClick();
		assertFalse(SPF.getFirstInstall());
		// The birthday is stored as year-month-day, here with the month 3 passed to setBirthday.
		assertEquals(y + "-3-7", SPF.getAgeData());
		assertEquals(3, DataCenter.getCurrentAgeObj().ageID);
		waitFor(() -> count(a.homeCartoonFragment.getView()) > 0 && count(a.homeAudioFragment.getView()) > 0);
		// Tapping the mask's first child hides the whole mask.
		a.rootMastView.getChildAt(0).performClick();
		assertEquals(View.GONE, a.rootMastView.getVisibility());
		// The guide fragment is created only while first install is set.
		assertNull(start().homeIntroduceFragment);
	}

	static int count(View tab) {
		return ((PtrRecyclerView) tab.findViewById(R.id.home_ptr_content)).getRefreshableView().getAdapter().getItemCount();
	}

	@Test // sign-in once a day with one honour; a medal dialog never shown dismisses quietly
	public void dailySignIn() throws Exception {
		SPF.setLoginTime(0);
		// Dismissing a medal dialog that was never shown must not throw, and must not become the
		// latest dialog.
		new MedalDialog(start()).dismiss();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("签到成功", title(d));
		assertTrue(DateUtils.isSameDay(SPF.getLoginTime(), System.currentTimeMillis()));
		d.findViewById(R.id.confirm).performClick();
		assertFalse(d.isShowing());
		// Resuming the same day does not count another honour.
		ctl.pause().resume();
		assertEquals(1, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_LOGIN));
	}

	@Test // lit medal: type 4 dialog → share, others → animation screen
	public void litMedal() throws Exception {
		SPF.setIsLighten(1);
		SPF.setPrizeType(4);
		SPF.setUserMedalItem(new UserMedalItem(UserMedalCenter.TYPE_GAME, 1));
		HomePageActivity a = start();
		assertEquals("游戏勋章", title(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// Type 4's confirm leads on to a share dialog and clears the lit flag.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertEquals(0, SPF.getIsLighten());
		SPF.setIsLighten(1);
		SPF.setPrizeType(2);
		ctl.pause().resume();
		// A prize type other than 4 opens the animation screen instead of a dialog.
		assertTrue(opened(a, "MedalAnimationDialogActivity"));
	}

	@Test // newer version: dialog once, opens the URL (not from a destroyed screen); red dot
	public void updateDialog() throws Exception {
		HomePageActivity.showInitDialog = false;
		start();
		// The destroyed first screen must not react to the refresh or open the URL.
		ctl.pause().stop().destroy();
		HomePageActivity a = start();
		DataCenter.getInstance().refreshSystemObj();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionUpgradeDialog);
		assertTrue(a.tabsArray.get(4).isRedDotShown());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertTrue(open.getAction().equals(Intent.ACTION_VIEW) && open.getDataString().endsWith("update.html"));
		start();
		DataCenter.getInstance().refreshSystemObj();
		idle(1000);
		// A second refresh while the dialog is up shows no further dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// An empty version means no update, which clears the red dot on tab 4.
		DataCenter.getSystemObj().version = "";
		NotificationCenter.notifyObserver(DataCenter.NOTIF_UPDATE_SYSTEMOBJ);
		assertFalse(a.tabsArray.get(4).isRedDotShown());
	}

	@Test // tab selection; SKIP_GAME
	public void tabsAndSkipGame() {
		HomePageActivity a = start();
		a.mTabLayout.getTabAt(2).select();
		assertEquals(2, a.mViewPager.getCurrentItem());
		// The selected tab is highlighted and shows a big icon; deselected tabs drop both.
		assertTrue(a.tabsArray.get(2).isHighLight() && a.tabsArray.get(2).isBigIcon() && !a.tabsArray.get(0).isHighLight());
		a.mTabLayout.getTabAt(4).select();
		assertFalse(a.tabsArray.get(2).isBigIcon());
		HomePageActivity.SKIP_GAME = 1;
		ctl.pause().resume();
		// SKIP_GAME 1 moves the pager to item 3 on resume and then resets the flag to 0.
		assertEquals(3, a.mViewPager.getCurrentItem());
		assertEquals(0, HomePageActivity.SKIP_GAME);
	}

	@Test // back twice exits
	public void backTwiceExits() {
		HomePageActivity a = start();
		// A null KeyEvent is enough, since only the key code is examined.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次返回键，退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test // reminder → rating; start cancels it, next 21:00
	public void alarmReminder() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		new AlarmReceiver().onReceive(app, new Intent("cn.talbevan.childmind.main.babyscore"));
		// Notification id 20170526 is the reminder's fixed id, the one start() cancels.
		Notification n = nm.getNotification(20170526);
		assertEquals("点击为宝宝今日表现打分", shadowOf(n).getContentText());
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("HonorRatingActivity"));
		start();
		assertNull(nm.getNotification(20170526));
		ShadowAlarmManager.ScheduledAlarm al = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		long in = al.triggerAtTime - System.currentTimeMillis();
		// The next alarm is set for 21:00 local time, within the coming 24 hours.
		assertTrue(new Date(al.triggerAtTime).getHours() == 21 && in > 0 && in <= 24 * 3600000L);
		assertTrue(shadowOf(al.operation).getSavedIntent().getComponent().getClassName().endsWith("AlarmReceiver"));
	}
}
