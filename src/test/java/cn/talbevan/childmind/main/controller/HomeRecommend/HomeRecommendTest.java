/*
 * Exercises the home page's two recommend tabs, watch and listen, against the stub server. It
 * covers section layout, an age change that reloads, tapping shown items to open screens, the
 * music bar over a real MusicService, and reactions to notifications. reset and end reuse
 * HomePageActivityTest's per-test setup and teardown, and reset fixes the age to the third
 * FilterPopup entry. load starts the home activity and waits until both tabs hold data, and the
 * tap helpers find items by their text.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.content.*;
import android.net.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.adapter.BaseRecyclerAdapter;
import cn.talbevan.childmind.main.controller.Popup.FilterPopup;
import cn.talbevan.childmind.main.controller.audioDetail.*;
import cn.talbevan.childmind.main.controller.root.*;
import cn.talbevan.childmind.model.JsonObj.HomePage.*;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

import static cn.talbevan.childmind.main.controller.root.HomePageActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeRecommendTest {
	HomePageActivity a;
	HomeRecommendFragment watch, listen;

	@Before
	public void reset() throws Exception {
		server();
		new HomePageActivityTest().reset();
		// The third age entry is the one the age label shows as "3-5岁".
		DataCenter.setCurrentAgeObj(FilterPopup.getAges().get(2));
	}

	@After
	public void end() {
		new HomePageActivityTest().end();
		// musicService is static and outlives the test. Destroying it and clearing it keeps one
		// test's player out of the next.
		if (AudioActivity.musicService != null) AudioActivity.musicService.onDestroy();
		AudioActivity.musicService = null;
	}

	void load() throws Exception {
		a = start();
		watch = a.homeCartoonFragment;
		listen = a.homeAudioFragment;
		// Both tabs load asynchronously; homeData stays null until their data arrives.
		waitFor(() -> watch.adapter.homeData != null && listen.adapter.homeData != null);
	}

	static List<?> sections(HomeRecommendFragment f) throws Exception {
		// Reads the private section list from BaseRecyclerAdapter by reflection; the sections are
		// in display order.
		return (List<?>) field(BaseRecyclerAdapter.class, "sections").get(f.adapter);
	}

	static String title(HomeRecommendFragment f, int section) throws Exception {
		// The first item's title of one section; the casts fail if that section is not a
		// HomeSectionAdapter holding HomeItems.
		return ((HomeItem) ((HomeSectionAdapter) sections(f).get(section)).items.get(0)).title;
	}

	@Test // both modes' sections; watch: history after the 2nd, footer
	public void tabsShowSections() throws Exception {
		load();
		List<?> s = sections(watch);
		assertTrue(s.get(0) instanceof RecommendScrollerAdapter && s.get(2) instanceof HomeHistoryAdapter);
		assertTrue(s.size() == 8 && s.get(7) instanceof HomeFooterAdapter);
		assertEquals("小熊冒险记", title(watch, 0));
		assertTrue(sections(listen).get(1) instanceof RecommendAudio3XAdapter);
	}

	@Test // age list: stores the age and reloads, also during a pull
	public void ageChangeReloads() throws Exception {
		load();
		assertEquals("3-5岁", watch.ageText.getText().toString());
		// Starting a retry first makes the age change land while that pull is still running.
		watch.onRetry();
		((View) watch.ageText.getParent()).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		// The first popup entry is "1岁以下", stored as age id 1.
		assertEquals(1, DataCenter.getCurrentAgeObj().ageID);
		assertEquals("1岁以下", watch.ageText.getText().toString());
		// The reload counts as done once the first section's title no longer matches the 3-5 data.
		waitFor(() -> watch.adapter.homeData != null && !title(watch, 0).equals("小熊冒险记"));
	}

	// Scrolls the tab's list row by row (again from the top while rows load) and taps what shows the text (its row, or its button) until a screen opens; that screen.
	public static Intent tap(HomeRecommendFragment f, String text) throws Exception {
		// Rows are created only when they come into view. Scrolling to p modulo the item count
		// sweeps the list again and again, and max(1, …) avoids modulo by zero while the adapter
		// is still empty. With 8 sections, for example, the positions run 0 to 7 and repeat, for
		// up to 300 tries of 20 ms each.
		RecyclerView list = ((PtrRecyclerView) f.getView().findViewById(R.id.home_ptr_content)).getRefreshableView();
		for (int p = 0; p < 300; p++) {
			list.scrollToPosition(p % Math.max(1, list.getAdapter().getItemCount()));
			idle(20);
			Intent i = tap(list, text);
			if (i != null) return i;
		}
		throw new AssertionError(text);
	}

	/**
	 * On a shown TextView with the text, the search climbs from it toward the RecyclerView and
	 * clicks each view in turn. The first click that a listener handles ends the climb, and the
	 * next screen started from the view's activity is returned. If that click starts no screen,
	 * null comes back and the search goes on among the children.
	 */
	static Intent tap(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
			for (View p = v; !(p instanceof RecyclerView); p = (View) p.getParent())
				if (p.performClick()) return shadowOf((android.app.Activity) v.getContext()).getNextStartedActivity();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Intent c = tap(((ViewGroup) v).getChildAt(i), text);
			if (c != null) return c;
		}
		return null;
	}

	@Test // the server's items, "more" and nav buttons, tapped as shown, open their screens
	public void itemsOpenScreens() throws Exception {
		load();
		// Each case holds the text to tap, the activity name prefix, an extra's key, and that
		// extra's expected value as a string. String.valueOf makes int and boolean extras
		// comparable.
		String[][] cases = {{"动画儿歌", "ChannelContent", "channelID", "2"}, {"电视模式", "Animation", "tvMode", "true"}, {"数字歌", "Animation", "serialType", "2"},
				{"新版本介绍", "WebBrowse", "url", URLCenter.getBaseUrl() + "media/pages/update.html"}, {"热门动画", "ChannelContent", "channelID", "1"}};
		for (String[] c : cases) {
			Intent i = tap(watch, c[0]);
			assertTrue(c[0], i.getComponent().getClassName().endsWith(c[1] + "Activity"));
			assertEquals(c[3], String.valueOf(i.getExtras().get(c[2])));
		}
		Intent i = tap(listen, "静夜思");
		assertEquals("3002/300201", i.getStringExtra("EXTRA_SERIAL_ID") + "/" + i.getStringExtra("EXTRA_SET_ID"));
		int[] ids = {R.id.ivNavSearch, R.id.ivNavFav, R.id.ivNavDownload};
		String[] to = {"Search", "Favorite", "Download"};
		for (int k = 0; k < 3; k++) {
			watch.topNavBarView.findViewById(ids[k]).performClick();
			assertTrue(opened(a, to[k] + "Activity"));
		}
	}

	@Test // music bar over the real service with an album opened from the tab: title, state, play/next, mode cycle, sleep timer
	public void musicBar() throws Exception {
		// Every data source reports an hour-long track, prepared after 10 ms, so only the sleep
		// timer can stop playback below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The service is set on the static before load, so the tab's music bar binds to this
		// instance.
		MusicService svc = AudioActivity.musicService = Robolectric.setupService(MusicService.class);
		load();
		Robolectric.buildActivity(AudioActivity.class, tap(listen, "睡前故事")).setup();
		waitFor(AudioActivity::hasPlayList);
		ctl.pause().resume();
		assertEquals(View.VISIBLE, listen.llMusicBar.getVisibility());
		assertEquals("月亮船", listen.tvBarTitle.getText().toString());
		listen.ivBarPlay.performClick();
		idle(100);
		assertTrue(svc.isPlaying() && listen.ivStatePlay.getVisibility() == View.VISIBLE && listen.ivStatePause.getVisibility() == View.GONE);
		listen.ivBarNext.performClick();
		idle(100);
		// Next moves from the album's first chapter to 300102 and keeps it playing.
		assertTrue(svc.isPlaying() && "300102".equals(svc.getCurrentChapterItem().contentID));
		assertEquals("小兔子乖乖", listen.tvBarTitle.getText().toString());
		String[] t = {"单曲循环", "顺序播放", "循环播放"};
		for (int k = 0; k < 3; k++) {
			listen.ivBarMode.performClick();
			// Each tap advances the mode modulo 3: 1, 2, then back to 0, with the matching toast
			// each time.
			assertEquals((k + 1) % 3, PlayModeStore.getPlayMode());
			assertEquals(t[k], ShadowToast.getTextOfLatestToast());
		}
		listen.ivBarTime.performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.sbSeek)).setProgress(1);
		// With progress 1 the timer stops playback after 59 s but by 61 s of looper time, as the
		// two asserts show. idle(59000) alone runs 590 steps, which is 11.8 s of real sleep.
		d.findViewById(R.id.seek_confirm).performClick();
		idle(59000);
		assertTrue(svc.isPlaying());
		idle(2000);
		assertTrue(!svc.isPlaying() && listen.ivStatePause.getVisibility() == View.VISIBLE);
	}

	@Test // network lost/back, cache refresh
	public void notifications() throws Exception {
		load();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network stands for a lost connection. The tab's data is cleared so that
		// the return of the network has something to reload.
		shadowOf(cm).setActiveNetworkInfo(null);
		watch.adapter.clearData();
		// The notification is sent straight to the NotificationCenter observers instead of through
		// a system broadcast.
		NotificationCenter.notifyObserver("android.net.conn.CONNECTIVITY_CHANGE");
		assertEquals(View.VISIBLE, watch.topInfoBarView.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(net);
		NotificationCenter.notifyObserver("android.net.conn.CONNECTIVITY_CHANGE");
		assertEquals(View.GONE, watch.topInfoBarView.getVisibility());
		waitFor(() -> watch.adapter.homeData != null);
		// old is compared by reference, so any new HomeData object, even one with equal content,
		// counts as refreshed.
		final HomeData old = listen.adapter.homeData;
		NotificationCenter.notifyObserver("NotifRefreshCachedData");
		waitFor(() -> listen.adapter.homeData != old);
	}
}
