package cn.talbevan.baseplayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import cn.talbevan.baseplayer.exo.ExoPlayerCore;
import cn.talbevan.baseplayer.exo.HlsDataSourceFactory;
import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    final String BASE = RuntimeEnvironment.getApplication().getString(R.string.content_server_url) + "media/";
    int completions, lastPos, lastDur;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
    }

    static void waitFor(BooleanSupplier c, long stepMs) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
        assertTrue(c.getAsBoolean());
    }

    // ShellVideoView: prepares and plays, reports progress, completes; a second address, start after the end and replay play again.
    @Test
    public void videoViewPlaysCompletesAndLoadsAgain() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShellVideoView v = new ShellVideoView(a);
        FrameLayout box = new FrameLayout(a);
        box.addView(v);
        a.setContentView(box);
        v.getListenManager().setOnProgressListener((p, d) -> { lastPos = p; lastDur = d; });
        v.getListenManager().setOnCompletionListener(() -> completions++);
        v.setVideoPath(BASE + "video/clip1.mp4");
        waitFor(v::isPlayerPlaying, 10);
        waitFor(() -> lastDur == 4000, 10);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> lastPos >= 1500, 10);
        waitFor(() -> completions == 1, 100);
        assertFalse(v.isPlayerPlaying());
        v.setVideoPath(BASE + "video/clip2.mp4");
        waitFor(v::isPlayerPlaying, 10);
        assertTrue(v.isCurrentUri(BASE + "video/clip2.mp4"));
        waitFor(() -> completions == 2, 100);
        v.start();
        waitFor(v::isPlayerPlaying, 10);
        v.pause();
        waitFor(() -> !v.isPlayerPlaying(), 10);
        v.replay();
        waitFor(v::isPlayerPlaying, 10);
        waitFor(() -> completions == 3, 100);
        v.release();
    }

    // create picks ExoPlayerAdapter for HLS and MediaPlayerAdapter otherwise; ExoPlayerCore fetches the HLS list and reports 2, 4, 5.
    @Test
    public void exoForHlsReportsStates() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(BasePlayer.isExoUri(null));
        BasePlayer hls = BasePlayer.create(a, null, Uri.parse(BASE + "hls/clip1.m3u8"));
        assertTrue(hls instanceof ExoPlayerAdapter && hls.isExoPlayer());
        hls.release();
        assertTrue(BasePlayer.create(a, null, Uri.parse(BASE + "video/clip1.mp4")) instanceof MediaPlayerAdapter);
        assertTrue(BasePlayer.create(a, null, Uri.parse("/sdcard/x.mp4")) instanceof MediaPlayerAdapter);
        List<Integer> states = new ArrayList<>();
        ExoPlayerCore core = new ExoPlayerCore(new HlsDataSourceFactory(a, "ExoPlayer", BASE + "hls/clip1.m3u8"));
        core.setEventListener(new ExoPlayerCore.ExoEventListener() {
            public void onPlayerStateChanged(boolean play, int s) {
                if (states.isEmpty() || states.get(states.size() - 1) != s) states.add(s);
            }
            public void onError(Exception e) {
                states.add(-1);
            }
            public void onVideoSizeChanged(int w, int h, int r, float p) {
            }
        });
        core.prepare();
        core.setPlayWhenReady(true);
        waitFor(() -> states.contains(4) || states.contains(-1), 10);
        waitFor(() -> states.contains(5) || states.contains(-1), 100);
        assertEquals(2, (int) states.get(0));
        assertFalse(states.contains(-1));
        core.release();
    }

    // MusicService's use: no surface, start right after prepareAsync still plays.
    @Test
    public void startBeforePreparedPlaysWithoutSurface() throws Exception {
        BasePlayer p = BasePlayer.create(RuntimeEnvironment.getApplication(), null, Uri.parse(BASE + "audio/silence.mp3"));
        boolean[] failed = {false};
        p.init();
        p.setOnErrorListener((w, e) -> failed[0] = true);
        p.prepareAsync();
        p.start();
        waitFor(p::isPlaying, 10);
        assertFalse(failed[0]);
        p.release();
    }
}
