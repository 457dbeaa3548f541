/*
 * Robolectric tests that drive AudioActivity and the MusicService it binds to, with chapter lists,
 * lyrics and favourites served by TestServer. setUp clears static state that outlives each test's
 * application, gives every media source a 1500 ms length, reports Wi-Fi and registers the
 * service's binder so the screen talks to the same `service` instance the assertions read. open()
 * starts the screen the way the app does and waits until the service holds the requested serial.
 * The idle/waitFor helpers pair short real sleeps, which let background work progress, with
 * main-looper time advances, which let posted callbacks and timers fire.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;

import net.tsz.afinal.FinalDb;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;
    private ActivityController<AudioActivity> screen;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Statics outlive Robolectric's per-test application: start them afresh; bind the service as the host does.
        ((Map<?, ?>) field(FinalDb.class, "daoMap").get(null)).clear();
        field(ChapterDownloader.class, "initialized").set(null, false);
        AudioActivity.musicService = null;
        // At 1500 ms per track, one idle(2000) in endOfTrackFollowsPlayMode is enough for a track
        // to end; the second argument is the player's preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 10));
        // Wi-Fi keeps play from raising the mobile-data confirmation that
        // mobileDataAsksBeforePlaying expects.
        network(ConnectivityManager.TYPE_WIFI);
        service = Robolectric.setupService(MusicService.class);
        // Without this binding, AudioActivity's bindService would not reach this instance, and
        // isPlaying() or getCurrentChapterItem() would not reflect what the screen did.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Null when a test never called open().
        if (screen != null) screen.destroy();
        service.onDestroy();
    }

    // Album 3001 through openAudio: chapters from the server, the intent's chapter first; play, next, previous, pause; lyrics.
    @Test
    public void albumLoadsPlaysAndSteps() throws Exception {
        // The intent's chapter 300102 comes first, although the list of three starts at 300101.
        AudioActivity a = open("3001", "300102");
        assertEquals(3, a.chapterList.items.size());
        at("300102", false);
        assertEquals("睡前故事", a.topNavBarView.navTitleView.getText().toString());
        click(a, R.id.playPause);
        at("300102", true);
        click(a, R.id.next);
        at("300103", true);
        click(a, R.id.prev);
        // Two steps back trace 300103 → 300102 → 300101.
        click(a, R.id.prev);
        at("300101", true);
        click(a, R.id.playPause);
        assertFalse(service.isPlaying());
        // The expected lyrics are the stub server's own file, read as UTF-8, so the screen must
        // show it unchanged.
        String lrc = new String(Files.readAllBytes(Paths.get("stubs/server/catalog/lrc/300101.lrc")), "UTF-8");
        // Lyrics arrive after playback starts, so the check polls instead of asserting once.
        waitFor(() -> lrc.equals(text(a, R.id.tvSongWord)));
    }

    // End of track: mode 0 wraps to the first chapter, 1 repeats it, 2 goes on and stops paused after the last.
    @Test
    public void endOfTrackFollowsPlayMode() throws Exception {
        AudioActivity a = open("3001", "300103");
        click(a, R.id.playPause);
        // Mode 0 (default): the last chapter, 300103, ends after 1500 ms and wraps to 300101.
        idle(2000);
        at("300101", true);
        // From 300101, prev wraps back to 300103; the mode switch to 1 then makes it repeat.
        click(a, R.id.prev);
        click(a, R.id.llPlayMode);
        idle(2000);
        at("300103", true);
        click(a, R.id.llPlayMode);
        // In mode 2, prev from 300103 gives 300102, whose end moves on to 300103; the end of
        // 300103 then leaves playback paused.
        click(a, R.id.prev);
        idle(2000);
        at("300103", true);
        idle(2000);
        at("300103", false);
    }

    // The sleep timer pauses at the chosen time; a later choice replaces the earlier one.
    @Test
    public void sleepTimerPausesAndLastChoiceCounts() throws Exception {
        // A one-hour track, so only the timer can stop playback in this test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
        AudioActivity a = open("3002", null);
        click(a, R.id.playPause);
        sleepTimer(a, 1);
        sleepTimer(a, 3);
        // 120 s is past the first choice of 1 minute; playing still proves the 3-minute choice
        // replaced it.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(service.isPlaying());
        // 181 s in total is past 3 minutes, so the timer has paused.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(service.isPlaying());
    }

    // The notification's play/pause, next and close buttons reach the service; its tap opens the screen.
    @Test
    public void notificationButtonsActOnService() throws Exception {
        open("3001", "300101");
        notifButton(R.id.ivPlayPause);
        assertTrue(service.isPlaying());
        notifButton(R.id.ivNext);
        at("300102", true);
        // The notification's content intent must target AudioActivity.
        assertEquals(AudioActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        notifButton(R.id.ivClose);
        assertFalse(service.isPlaying());
        // Closing removes notification 4660 altogether.
        assertNull(notification());
    }

    // The service destroyed while playing lets go of the wake lock, the audio focus and its notification.
    @Test
    public void destroyedWhilePlayingReleasesAll() throws Exception {
        click(open("3001", "300101"), R.id.playPause);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The service must abandon focus with the same listener object it requested focus with.
        assertSame(service.audioFocusListener, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        assertNull(notification());
        // A fresh service, so tearDown's onDestroy does not act a second time on the destroyed
        // one.
        service = Robolectric.setupService(MusicService.class);
    }

    // A play-list row plays its chapter; the mask hides the list.
    @Test
    public void playListRowPlaysChapter() throws Exception {
        AudioActivity a = open("3001", null);
        // Row index 2 is the third chapter, 300103.
        playRow(a, 2);
        at("300103", true);
        a.ivMask.performClick();
        idle(100);
        assertTrue(a.playListFragment.isHidden());
    }

    // A chapter made favourite in the play list opens in "MyFavSerialID"; a chapter listened to in "MyRcordSerialID".
    @Test
    public void favouriteAndRecentListsOpen() throws Exception {
        AudioActivity a = open("3003", "300301");
        // isFav is 0 or 1, so 1 - before is the toggled value.
        int before = a.chapterList.items.get(0).isFav;
        favRow0(a);
        assertEquals(1 - before, a.chapterList.items.get(0).isFav);
        if (before == 1) favRow0(a); // the server's state outlives runs
        click(a, R.id.playPause);
        Thread.sleep(1100); // the service counts listening time by the wall clock
        click(a, R.id.playPause);
        // These special serial ids make the screen load the favourite and recently played lists
        // instead of an album.
        assertTrue(contains(open("MyFavSerialID", null), "300301"));
        assertTrue(contains(open("MyRcordSerialID", null), "300301"));
    }

    // Offline only downloaded chapters play: the row's download button fetches 300201; 300202 is refused.
    @Test
    public void offlinePlaysOnlyDownloadedChapters() throws Exception {
        AudioActivity a = open("3002", null);
        // The download runs off the main thread; downState 1 marks it as finished.
        row(a, 0).findViewById(R.id.ivDownload).performClick();
        waitFor(() -> a.chapterList.items.get(0).downState == 1);
        // -1 clears the active network, so the app sees no connection.
        network(-1);
        // 300202 was never downloaded, so playing it must fail with the network-error toast.
        playRow(a, 1);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        playRow(a, 0);
        assertTrue(service.isPlaying());
    }

    // On mobile data play asks first; confirming plays, and the next chapter is not asked again.
    @Test
    public void mobileDataAsksBeforePlaying() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        AudioActivity a = open("3001", null);
        click(a, R.id.playPause);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，是否继续播放音频?", ((TextView) d.findViewById(R.id.dialog_base_desc)).getText().toString());
        assertFalse(service.isPlaying());
        // The confirm button's id is spelled as the layout declares it.
        d.findViewById(R.id.dialog_base_comfirm).performClick();
        idle(100);
        assertTrue(service.isPlaying());
        click(a, R.id.next);
        at("300102", true);
        // The latest dialog is still the first one, so moving to the next chapter raised no new
        // prompt.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    // Error paths: a chapter without lyrics says so; an empty list (no downloads) keeps what plays.
    @Test
    public void noLyricsAndEmptyListKeepPlaying() throws Exception {
        AudioActivity a = open("3003", null);
        assertEquals("此歌曲暂无歌词", text(a, R.id.tvSongWord));
        click(a, R.id.playPause);
        View icon = findText(a.getWindow().getDecorView(), "我的下载");
        while (!icon.isClickable()) icon = (View) icon.getParent();
        icon.performClick();
        idle(300);
        assertEquals("列表中还没有音频", ShadowToast.getTextOfLatestToast());
        // The empty download list must not replace the serial that is playing.
        assertEquals("3003", service.getSerialDetail().serialID);
        assertTrue(service.isPlaying());
    }

    /**
     * Opens an album or a special list through the app's launcher and returns the screen once its
     * play list is ready.
     */
    private AudioActivity open(String serialId, String setId) throws Exception {
        // Destroys any earlier screen first, so only one AudioActivity ever drives the shared
        // service.
        if (screen != null) screen.destroy();
        // A plain host activity captures the intent openAudio starts, which then builds the real
        // screen with the same extras.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openAudio(host, serialId, setId);
        screen = Robolectric.buildActivity(AudioActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // The service must already hold the requested serial; otherwise a test could act on the
        // previous serial's chapters.
        waitFor(() -> screen.get().playListFragment != null && AudioActivity.hasPlayList() && serialId.equals(service.getSerialDetail().serialID));
        idle(100);
        return screen.get();
    }

    private void at(String contentId, boolean playing) {
        assertEquals(contentId, service.getCurrentChapterItem().contentID);
        assertEquals(playing, service.isPlaying());
    }

    private static boolean contains(AudioActivity a, String contentId) {
        for (ChapterItem item : a.chapterList.items) if (contentId.equals(item.contentID)) return true;
        return false;
    }

    /**
     * Builds a fresh row view with no recycled view, so clicks reach the listeners the adapter
     * sets on that row.
     */
    private static View row(AudioActivity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.lvPlayList);
        return list.getAdapter().getView(i, null, list);
    }

    private void favRow0(AudioActivity a) throws Exception {
        // A completed favourite change is detected by one more broadcast than were sent before the
        // click.
        int sent = shadowOf(app).getBroadcastIntents().size();
        row(a, 0).findViewById(R.id.ivFav).performClick();
        waitFor(() -> shadowOf(app).getBroadcastIntents().size() > sent);
    }

    private static void playRow(AudioActivity a, int i) throws Exception {
        ((ListView) a.findViewById(R.id.lvPlayList)).performItemClick(row(a, i), i, i);
        idle(100);
    }

    private static void sleepTimer(AudioActivity a, int minutes) throws Exception {
        click(a, R.id.llAutoSleep);
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.sbSeek)).setProgress(minutes);
        d.findViewById(R.id.seek_confirm).performClick();
        idle(100);
    }

    private Notification notification() {
        // Returns null once notification 4660 has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4660);
    }

    private void notifButton(int id) throws Exception {
        // Inflates the RemoteViews into a throwaway parent to get real views whose clicks fire the
        // notification's pending intents.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        idle(200);
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        idle(100);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View findText(View v, String text) {
        // contentEquals compares a CharSequence with spans by its characters, so styled text still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // Depth-first search that returns the first match; leaves end the loop at once because
        // they are not ViewGroups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private void network(int type) {
        // A negative type stands for offline, with no active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
    /**
     * Works in steps of 100 ms, so idle(150) runs two steps, advancing the looper 200 ms and
     * sleeping 40 ms of real time.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds (50 s of looper time); the final assert turns a timeout into a
        // failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle(100);
        assertTrue(condition.getAsBoolean());
    }
}
