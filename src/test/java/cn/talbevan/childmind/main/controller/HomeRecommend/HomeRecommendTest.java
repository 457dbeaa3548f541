package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.content.*;
import android.net.*;
import android.view.View;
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
import cn.talbevan.childmind.model.JsonObj.Content.*;
import cn.talbevan.childmind.model.JsonObj.HomePage.*;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.record.RecordDbHelper;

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
		DataCenter.setCurrentAgeObj(FilterPopup.getAges().get(2));
	}

	@After
	public void end() {
		new HomePageActivityTest().end();
		AudioActivity.musicService = null;
	}

	void load() throws Exception {
		a = start();
		watch = a.homeCartoonFragment;
		listen = a.homeAudioFragment;
		waitFor(() -> watch.adapter.homeData != null && listen.adapter.homeData != null);
	}

	static List<?> sections(HomeRecommendFragment f) throws Exception {
		return (List<?>) field(BaseRecyclerAdapter.class, "sections").get(f.adapter);
	}

	static String title(HomeRecommendFragment f, int section) throws Exception {
		return ((HomeItem) ((HomeSectionAdapter) sections(f).get(section)).items.get(0)).title;
	}

	Intent next() {
		return shadowOf(a).getNextStartedActivity();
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
		watch.onRetry();
		((View) watch.ageText.getParent()).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		assertEquals(1, DataCenter.getCurrentAgeObj().ageID);
		assertEquals("1岁以下", watch.ageText.getText().toString());
		waitFor(() -> watch.adapter.homeData != null && !title(watch, 0).equals("小熊冒险记"));
	}

	@Test // items, "more" and nav buttons open their screens
	public void itemsOpenScreens() throws Exception {
		load();
		String[][] cases = {{"1", "ChannelContent", "channelID", "7"}, {"2", "Animation", "tvMode", "true"},
				{"3", "Animation", "serialType", "2"}, {"4", "Audio", "EXTRA_SERIAL_ID", "7"}, {"6", "WebBrowse", "url", "u"}};
		for (String[] c : cases) {
			HomeItem item = new HomeItem();
			item.jumpAction = Integer.parseInt(c[0]);
			item.seiralID = "7";
			item.jumpUrl = "u";
			watch.onItemClicked(item, "tvMode");
			Intent i = next();
			assertTrue(i.getComponent().getClassName().endsWith(c[1] + "Activity"));
			assertEquals(c[3], String.valueOf(i.getExtras().get(c[2])));
		}
		HomeSectionAdapter sec = (HomeSectionAdapter) sections(watch).get(1);
		sec.section.moreID = 2;
		sec.onMoreClick();
		assertEquals(2, next().getIntExtra("channelID", 0));
		int[] ids = {R.id.ivNavSearch, R.id.ivNavFav, R.id.ivNavDownload};
		String[] to = {"Search", "Favorite", "Download"};
		for (int k = 0; k < 3; k++) {
			watch.topNavBarView.findViewById(ids[k]).performClick();
			assertTrue(opened(a, to[k] + "Activity"));
		}
	}

	static class Svc extends MusicService {
		String calls = "";
		boolean playing;
		@Override public void loadAndPlay(boolean b) {}
		@Override public void updateNotification() {}
		@Override public boolean isPlaying() { return playing; }
		@Override public void togglePlayPause() { calls += "p"; }
		@Override public void playNext() { calls += "n"; }
		@Override public void startSleepTimer(int m) { calls += m; }
	}

	@Test // music bar: title, state, play/next, mode cycle, sleep timer
	public void musicBar() throws Exception {
		Svc svc = Robolectric.buildService(Svc.class).create().get();
		SerialDetail sd = new SerialDetail();
		sd.serialID = "3001";
		ChapterList cl = new ChapterList();
		cl.items.add(new ChapterItem());
		cl.items.get(0).title = "第一个故事";
		svc.setPlaylist(sd, cl, null);
		AudioActivity.musicService = svc;
		load();
		assertEquals(View.VISIBLE, listen.llMusicBar.getVisibility());
		assertEquals("第一个故事", listen.tvBarTitle.getText().toString());
		svc.playing = true;
		NotificationCenter.notifyObserver("MusicStateChanged");
		assertTrue(listen.ivStatePlay.getVisibility() == View.VISIBLE && listen.ivStatePause.getVisibility() == View.GONE);
		listen.ivBarPlay.performClick();
		listen.ivBarNext.performClick();
		String[] t = {"单曲循环", "顺序播放", "循环播放"};
		for (int k = 0; k < 3; k++) {
			listen.ivBarMode.performClick();
			assertEquals((k + 1) % 3, PlayModeStore.getPlayMode());
			assertEquals(t[k], ShadowToast.getTextOfLatestToast());
		}
		listen.ivBarTime.performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.sbSeek)).setProgress(30);
		d.findViewById(R.id.seek_confirm).performClick();
		assertEquals("pn30", svc.calls);
	}

	@Test // record saved, network lost/back, cache refresh
	public void notifications() throws Exception {
		load();
		final SerialDetail sd = new SerialDetail();
		sd.serialID = "rec" + System.nanoTime();
		RecordDbHelper.saveRecord(1, sd, null, new ChapterItem(), 1000, 4000);
		waitFor(() -> ((HomeHistoryAdapter) sections(watch).get(2)).getRecords().stream().anyMatch(r -> sd.serialID.equals(r.getSerialId())));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		watch.adapter.clearData();
		NotificationCenter.notifyObserver("android.net.conn.CONNECTIVITY_CHANGE");
		assertEquals(View.VISIBLE, watch.topInfoBarView.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(net);
		NotificationCenter.notifyObserver("android.net.conn.CONNECTIVITY_CHANGE");
		assertEquals(View.GONE, watch.topInfoBarView.getVisibility());
		waitFor(() -> watch.adapter.homeData != null);
		final HomeData old = listen.adapter.homeData;
		NotificationCenter.notifyObserver("NotifRefreshCachedData");
		waitFor(() -> listen.adapter.homeData != old);
	}
}
