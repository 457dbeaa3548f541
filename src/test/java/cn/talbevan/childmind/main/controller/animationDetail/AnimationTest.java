/*
 * Robolectric tests of AnimationActivity and ChannelContentActivity against the stub server. They
 * cover series playback with its baike card, the next chapter, the favourite and the watch record,
 * an HLS-only episode, a pause while preparing, the mobile-data question, the puzzle game, the
 * parent lock and the channel list. setUp gives every media source a 4000 ms duration prepared
 * after 100 ms, sets Wi-Fi and sets a parent lock limit of 0. open builds the screen from the
 * intent ActivityLauncher starts and waits for chapter and recommend data.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.main.controller.BaikeCard.BaikeCardDialog;
import cn.talbevan.childmind.main.controller.ContentList.ChannelContentActivity;
import cn.talbevan.childmind.main.controller.animationDetail.view.VideoControlView;
import cn.talbevan.childmind.main.controller.puzzleGame.PuzzleActivity;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.record.RecordDbHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    private AnimationActivity a;
    private VideoControlView c;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        network(ConnectivityManager.TYPE_WIFI);
        // Every test except parentLockAndUnlock, which sets 1, runs with a limit of 0.
        SPF.setParentLockLimit(0);
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void waitFor(BooleanSupplier c, long stepMs) throws Exception {
        // Up to 500 rounds, each sleeping 20 ms of real time and then advancing the looper stepMs.
        // A step of 0 runs only tasks already due, so the playback clock does not move while
        // waiting.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
        assertTrue(c.getAsBoolean());
    }

    // Idles around the click: ButterKnife's debounce is re-armed by a posted task.
    static void click(View v) {
        ShadowLooper.idleMainLooper();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void open(int type, String serial, String set) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openAnimation(host, type, serial, set);
        a = Robolectric.buildActivity(AnimationActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        c = a.videoControlView;
        // Both values come from server requests, so opening is not complete until both are set.
        waitFor(() -> a.currentChapter != null && a.serialRecommend != null, 100);
    }

    private boolean playing(String chapter) {
        // Checks both which chapter is current and that its player is actually playing.
        return chapter.equals(a.currentChapter.contentID) && a.contentVideoView.isPlayerPlaying();
    }

    static String get(String path) {
        // The \A delimiter matches only at the start of input, so next() returns the whole body.
        // Any failure, an empty body included, gives "", so a polling caller simply keeps polling.
        try (Scanner s = new Scanner(new URL(RuntimeEnvironment.getApplication().getString(R.string.content_server_url) + path).openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    // Series 1001: loads, plays, the baike card's button opens the card at its time (frames don't move the clock), the next chapter follows (a cartoon honour counted), favourite reaches the server, exit saves the record.
    @Test
    public void seriesPlaysCardNextFavouriteAndRecord() throws Exception {
        open(1, "1001", "100101");
        assertEquals("小熊冒险记", a.serialDetail.getTitle());
        assertEquals(3, a.chapterList.items.size());
        click(c.coverStartPlay);
        // Waits with step 0 until the first card's resource is downloaded, before any playback
        // time passes.
        waitFor(() -> !c.resourcePanel.cardItems.isEmpty() && c.resourcePanel.cardItems.get(0).card.detail.isDownloaded, 0);
        waitFor(() -> playing("100101"), 10);
        ShadowChoreographer.setPaused(true);
        // With frames paused, the looper is moved exactly to 2500 ms of playback: from position
        // 300 it advances 2200 ms. This passes the card's time, so the baike button should show
        // and the bar read at least 2000.
        ShadowLooper.idleMainLooper(2500 - a.contentVideoView.getCurrentPosition(), TimeUnit.MILLISECONDS);
        waitFor(() -> c.resourcePanel.baikeBtn.getVisibility() == View.VISIBLE, 1);
        assertTrue(c.fullSeekTimeBar.getProgress() >= 2000);
        click(c.resourcePanel.baikeBtn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BaikeCardDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Frames resume so that playback and the control view advance again.
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        click(c.fullPlayBtn);
        // Steps of 10 ms carry the clock past the chapter's 4000 ms end until 100102 plays. The
        // finished chapter counts one video honour.
        waitFor(() -> playing("100102"), 10);
        assertEquals(1, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_VIDEO));
        waitFor(() -> c.seekTimeBar.getMax() > 0, 0);
        // isFav holds 0 or 1, so 1 - fav is the toggled value the server must end up reporting.
        int fav = a.serialDetail.isFav;
        click(c.fullActionFavBtn);
        assertEquals(1 - fav, a.serialDetail.isFav);
        // Polls the server's own detail response, proving that the toggle reached it and was not
        // merely changed locally.
        waitFor(() -> get("api/serial/detail?serial_id=1001&serial_type=1").contains("\"isFav\":" + (1 - fav)), 100);
        // The first close leaves full screen, and only the second, vertical close finishes the
        // screen and saves the record of the last chapter played.
        click(a.findViewById(R.id.animation_full_close));
        assertFalse(c.fullScreen);
        click(a.findViewById(R.id.animation_vertical_close));
        assertTrue(a.isFinishing());
        assertEquals("100102", RecordDbHelper.getLastRecordBySerialId("1001").getChapterId());
    }

    // Series 1002's second episode has only an HLS address: it plays (ExoPlayer) with its time shown.
    @Test
    public void hlsOnlyEpisodePlays() throws Exception {
        open(1, "1002", "100202");
        click(c.coverStartPlay);
        // A positive seek bar maximum shows the HLS stream reported its duration.
        waitFor(() -> playing("100202") && c.seekTimeBar.getMax() > 0, 10);
    }

    // A pause tapped while the episode still prepares holds once it is prepared; play then plays it.
    @Test
    public void pauseWhilePreparingHolds() throws Exception {
        open(1, "1001", "100101");
        click(c.coverStartPlay);
        // Waits with step 0 so the play button is tapped before any further playback time passes.
        waitFor(() -> a.contentVideoView.isReady(), 0);
        click(c.fullPlayBtn);
        // Two rounds of real sleep and looper time let preparation finish in the background; the
        // pause must still hold afterwards.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(a.contentVideoView.isPlayerPlaying());
        click(c.fullPlayBtn);
        waitFor(() -> playing("100101"), 10);
    }

    // Rhymes 2001 on mobile data: the question comes first, yes plays; the game item opens the puzzle with its id and sound.
    @Test
    public void rhymeAsksOnMobileDataAndGameOpensPuzzle() throws Exception {
        // Mobile data is set before open, so the screen sees it from the start.
        network(ConnectivityManager.TYPE_MOBILE);
        open(2, "2001", "200101");
        RecyclerView games = (RecyclerView) a.findViewById(R.id.animation_main_games);
        waitFor(() -> games.getChildCount() > 0, 100);
        games.getChildAt(0).performClick();
        // The game item starts PuzzleActivity with game id 1 and an .mp3 sound.
        Intent puzzle = shadowOf(a).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), puzzle.getComponent().getClassName());
        assertEquals(1, puzzle.getIntExtra("gameId", 0));
        assertTrue(puzzle.getStringExtra("video").endsWith(".mp3"));
        click(c.coverStartPlay);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，是否继续播放?", ((TextView) d.findViewById(R.id.dialog_base_desc)).getText().toString());
        // Nothing is requested until the dialog's confirm button is tapped.
        assertFalse(a.contentVideoView.isPlayRequested());
        d.findViewById(R.id.dialog_base_comfirm).performClick();
        waitFor(() -> playing("200101"), 10);
    }

    // Parent's minute used up (the clock stood in for): the lock stops playback; the right answer of ParentUnlockDialog lifts it and plays.
    @Test
    public void parentLockAndUnlock() throws Exception {
        SPF.setParentLockLimit(1);
        open(1, "1001", "100101");
        Field used = DataCenter.class.getDeclaredField("parentLockUsed");
        used.setAccessible(true);
        // A used time of 61000 ms is already past the one minute that limit 1 allows, so the lock
        // shows as soon as play is tapped.
        used.set(DataCenter.getInstance(), 61000L);
        click(c.coverStartPlay);
        waitFor(() -> c.playLockShown, 10);
        assertEquals(View.VISIBLE, c.parentUnlockBtn.getVisibility());
        assertFalse(c.playing);
        click(c.parentUnlockBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        // Keeps only digits and ×, then splits on ×: a question such as "3 × 4 = ?" becomes ["3",
        // "4"], so right is "12".
        String[] q = ((TextView) d.findViewById(R.id.parent_unlock_question)).getText().toString().replaceAll("[^0-9×]", "").split("×");
        String right = String.valueOf(Integer.parseInt(q[0]) * Integer.parseInt(q[1]));
        // Only the answer whose text equals the product is clicked. That click must close the
        // dialog and lift the lock.
        for (int id : new int[]{R.id.parent_unlock_answer0, R.id.parent_unlock_answer1, R.id.parent_unlock_answer2}) {
            TextView t = (TextView) d.findViewById(id);
            if (right.contentEquals(t.getText())) t.performClick();
        }
        assertFalse(d.isShowing());
        assertFalse(c.playLockShown);
        waitFor(() -> playing("100101"), 10);
    }

    // Channel 1 lists its serials from the server; a tap opens the cartoon screen of that serial.
    @Test
    public void channelListsAndOpensSerial() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openChannelContent(host, 1, 1, "动画片");
        ChannelContentActivity ch = Robolectric.buildActivity(ChannelContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) ch.findViewById(R.id.channel_content_list);
        // Rows come from the server, so this waits until at least three are bound.
        waitFor(() -> list.getChildCount() >= 3, 100);
        assertEquals("小熊冒险记", ((TextView) list.getChildAt(0).findViewById(R.id.item_content_album_title)).getText().toString());
        list.getChildAt(0).performClick();
        Intent next = shadowOf(ch).getNextStartedActivity();
        assertEquals(AnimationActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the first serial opens AnimationActivity with serial 1001 and serial type 1.
        assertEquals("1001", next.getStringExtra("serialID"));
        assertEquals(1, next.getIntExtra("serialType", 0));
    }
}
