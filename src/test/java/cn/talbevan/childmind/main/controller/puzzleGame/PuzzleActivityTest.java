/*
 * Plays PuzzleActivity against TestServer on a 1024×600 landscape mdpi screen, so the pixel
 * arithmetic uses those sizes. open() starts the game through the app's launcher with a silent
 * track. solveLevel waits for a level to be laid out, checks where the board and tray pieces sit,
 * proves the decoy piece will not lock, and drags the rest into place. Server state is read back
 * through the api/state endpoint to check scores and medals.
 */
package cn.talbevan.childmind.main.controller.puzzleGame;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.puzzle.PintuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PuzzleActivityTest {

    /**
     * The server base URL from resources, trimmed of surrounding whitespace before paths are
     * appended.
     */
    static String base() {
        return RuntimeEnvironment.getApplication().getString(R.string.content_server_url).trim();
    }

    /**
     * Returns the result instead of asserting, so callers can attach a message; up to 500 polls,
     * each sleeping 20 ms and advancing the looper 100 ms.
     */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (done.call()) return true;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.call();
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void media() {
        // Every sound lasts 400 ms, so playback ends within a few polls.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 10));
    }

    private PuzzleActivity open(int gameId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openPuzzle(host, gameId, base() + "media/audio/silence.mp3");
        return Robolectric.buildActivity(PuzzleActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static void drag(DragLayout board, View piece, int toX, int toY) {
        // Grabs 5 px inside the piece's top-left corner, so releasing at target+5 puts the corner
        // on the target; a piece at left 900 moved to 300 starts at x=905 with dx=-600.
        float x = piece.getLeft() + 5, y = piece.getTop() + 5, dx = toX + 5 - x, dy = toY + 5 - y;
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten move events 10 ms apart, each a tenth of the way, so the board sees a continuous
        // drag.
        for (int i = 1; i <= 10; i++)
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX + 5, toY + 5, 0));
    }

    private void solveLevel(DragLayout board, String progress, TextView count) throws Exception {
        // A non-zero width on the first piece shows the level has been laid out, not just loaded.
        assertTrue(progress, waitFor(() -> progress.contentEquals(count.getText()) && board.gameItem != null
                && board.gameItem.tool_items.get(0).imageView.getWidth() > 0));
        List<PintuItem> pieces = board.gameItem.tool_items;
        int w = board.gameItem.getMain_img_width(), h = board.gameItem.getMain_img_height();
        assertEquals(5, pieces.size());
        View main = null;
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i).getBackground() instanceof BitmapDrawable) main = board.getChildAt(i);
        assertNotNull(((BitmapDrawable) main.getBackground()).getBitmap());
        assertEquals(w, main.getWidth());
        // The picture is centred: a width of 600 gives a left edge of (1024 - 600) / 2 = 212.
        assertEquals((1024 - w) / 2, main.getLeft());
        assertEquals((600 - h) / 2, main.getTop());
        PintuItem decoy = null;
        for (PintuItem p : pieces) {
            assertNotNull(((ImageView) p.imageView).getDrawable());
            // Every piece starts in the tray, to the right of 1024 - pieceWidth.
            assertTrue(p.imageView.getLeft() > 1024 - PuzzleActivity.pieceWidth);
            // A negative x marks the decoy, a piece with no place in the picture.
            if (p.getPosx() < 0) decoy = p;
        }
        // Dropped 1 px off its computed spot, the decoy must neither lock nor leave the tray.
        drag(board, decoy.imageView, decoy.getLocateX(1024, w) + 1, decoy.getLocateY(600, h) + 1);
        assertFalse(decoy.isLocated);
        assertTrue(pieces.contains(decoy) && decoy.imageView.getLeft() > 1024 - PuzzleActivity.pieceWidth);
        // Iterates over a copy, because each locked piece is removed from `pieces`; only the decoy
        // is left at the end.
        for (PintuItem p : new ArrayList<>(pieces)) {
            if (p == decoy) continue;
            // A drop 40 px right and 30 px up still lies within the snap range and must land
            // exactly on the computed spot.
            drag(board, p.imageView, p.getLocateX(1024, w) + 40, p.getLocateY(600, h) - 30);
            assertTrue(p.isLocated);
            assertEquals(p.getLocateX(1024, w), p.imageView.getLeft());
            assertEquals(p.getLocateY(600, h), p.imageView.getTop());
        }
        assertEquals(1, pieces.size());
    }

    // Levels load from the server, pieces lock, level 2 follows, the last shows the dialog, stores the lit medal, replays and closes.
    @Test
    public void playsBothLevelsToCompletedDialogThenReplaysAndLeaves() throws Exception {
        // Checks whether medal 4 was already lit, matching 4 as a whole number in the JSON array.
        boolean litBefore = state().getJSONArray("litMedals").toString().matches(".*\\b4\\b.*");
        PuzzleActivity activity = open(1);
        DragLayout board = activity.findViewById(R.id.background);
        TextView count = activity.findViewById(R.id.pb_value);
        solveLevel(board, "1/2", count);
        solveLevel(board, "2/2", count);
        // Each of the two solved levels adds one game honour.
        assertEquals(2, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_GAME));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("拼图小能手", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(waitFor(() -> state().getJSONObject("gameScores").optInt("1") == 20));
        // The medal is newly lit only if it was not lit before; that decides whether SPF records
        // prize type 4 or 0.
        int lit = litBefore ? 0 : 1;
        assertTrue(waitFor(() -> SPF.getIsLighten() == lit));
        assertEquals(4 * lit, SPF.getPrizeType());
        if (lit == 1) assertEquals(UserMedalCenter.TYPE_GAME + ":2", SPF.getUserMedalItem().getType() + ":" + SPF.getUserMedalItem().getTimes());
        // Replay closes the dialog and restarts at level 1 of 2.
        dialog.findViewById(R.id.replay).performClick();
        assertFalse(dialog.isShowing());
        solveLevel(board, "1/2", count);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    // An unknown game has no levels: the empty state shows instead of a crash.
    @Test
    public void unknownGameShowsEmptyState() throws Exception {
        PuzzleActivity activity = open(987654);
        assertTrue(waitFor(() -> shows(activity.getWindow().getDecorView(), "没有拼图零件")));
        // No level means nothing is added to the board.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.background)).getChildCount());
    }

    static boolean shows(View v, String text) {
        // An invisible or gone view hides its whole subtree, so text counts only when every
        // ancestor on the path is visible.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static JSONObject state() throws Exception {
        try (Scanner s = new Scanner(new URL(base() + "api/state").openStream(), "UTF-8")) {
            // The "\A" delimiter reads the whole body as one token; only its "data" object is
            // returned.
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }
}
