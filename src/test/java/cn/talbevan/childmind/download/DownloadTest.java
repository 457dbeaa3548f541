/*
 * Robolectric tests of chapter downloading against the stub server. Each test opens a chapter list
 * through ActivityLauncher, taps a row's download button, and reads the outcome from the FinalDb
 * row stored under that content id. idle and waitFor alternate short real sleeps, which let
 * download threads progress, with advancing the main looper, which delivers their results. setUp
 * clears the statics that outlive each test's application and leaves Wi-Fi active; a test that
 * switches networks sends the connectivity broadcast itself.
 */
package cn.talbevan.childmind.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cn.talbevan.childmind.model.download.DownloadItem.*;

import android.app.Activity;
import android.content.Intent;
import android.net.*;
import android.view.*;
import android.widget.*;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.download.services.*;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.main.controller.download.*;
import cn.talbevan.childmind.model.data.*;
import cn.talbevan.childmind.model.download.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before // statics outlive the per-test application, database and main looper (whose lost onTaskEnded leaves tasks "running"): start afresh
    public void setUp() throws Exception {
        ((Map<?, ?>) field(net.tsz.afinal.FinalDb.class, "daoMap")).clear();
        ((Map<?, ?>) field(ChapterDownloader.class, "running")).clear();
        ((List<?>) field(ChapterDownloader.class, "queue")).clear();
        // The flag is static, so it stays true from the previous test unless it is set back here.
        Field f = ChapterDownloader.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        // Wi-Fi is the starting network so a tapped download begins at once.
        network(ConnectivityManager.TYPE_WIFI);
    }

    // A running download pauses; on mobile data without the setting one waits until Wi-Fi; the paused row's button resumes it.
    @Test
    public void pauseMobileDataWaitsAndResume() throws Exception {
        // Serial 3002's first row, content 300201, is started here and paused straight away,
        // before its file exists (the assert on the file's absence below relies on this).
        ListView list = download(3, "3002", 0);
        ChapterDownloader.pauseDownloads(Collections.singletonList(row("300201")));
        network(ConnectivityManager.TYPE_MOBILE);
        // Tapping row 1 (300202) on mobile data only queues it as waiting and shows the Wi-Fi
        // toast.
        button(list, 1).performClick();
        idle(500);
        assertEquals("当前为数据网络，WIFI下将自动开始缓存。", ShadowToast.getTextOfLatestToast());
        assertEquals(STATE_PAUSED, state("300201"));
        assertEquals(STATE_WAITING, state("300202"));
        assertFalse(new File(row("300201").getFilePath()).exists());

        network(ConnectivityManager.TYPE_WIFI);
        // Changing the shadow's network alone notifies nobody; the broadcast lets the downloader
        // see Wi-Fi and start the waiting 300202. The paused 300201 stays paused.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> state("300202") == STATE_DONE);
        assertEquals(STATE_PAUSED, state("300201"));
        // On a paused row the same button resumes the download.
        button(list, 0).performClick();
        waitFor(() -> state("300201") == STATE_DONE);
    }

    // A story downloaded from its chapter list shows done there, its whole file under the cache; the download screen lists it, plays it offline, and its edit mode deletes row and file.
    @Test
    public void downloadScreenListsPlaysAndDeletes() throws Exception {
        ListView chapters = download(3, "3003", 0);
        waitFor(() -> state("300301") == STATE_DONE);
        // Lets the list refresh so the rebuilt row view shows the done label.
        idle(300);
        assertEquals("已缓存", button(chapters, 0).getText());
        File file = new File(row("300301").getFilePath());
        // The stored file size must equal the real file length, and the path must lie under
        // FilePathManager.downloadCache.
        assertTrue(file.getPath().startsWith(FilePathManager.downloadCache) && file.length() > 2298 && row("300301").getFilesize() == file.length());
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        View page = activity.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.prgoress)).getText().toString().startsWith("已完成"));
        // Tapping a finished row starts the player. It passes the fixed serial id "MyDownSerialID"
        // and the content id as the set id, which are the two values checked next.
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("MyDownSerialID", play.getStringExtra("EXTRA_SERIAL_ID"));
        assertEquals("300301", play.getStringExtra("EXTRA_SET_ID"));

        // The edit toggle is found by its text anywhere in the window. In edit mode an item click
        // selects the row instead of playing it, and btn_del then removes the selected rows.
        findText(activity.getWindow().getDecorView(), "编辑").performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.btn_del).performClick();
        // Gives the deletion and the list refresh time on the main looper before the row, the file
        // and the count are checked.
        idle(300);
        assertNull(row("300301"));
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    // Opens the serial's chapter list as its screen's download button does and taps the row's button; the list.
    private static ListView download(int type, String serialId, int row) throws Exception {
        // A plain host activity lets ActivityLauncher build the real intent. That intent is then
        // read back and used to build the chapter list screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.openDownloadChapterList(host, type, serialId);
        ListView list = (ListView) Robolectric.buildActivity(DownloadChapterListActivity.class, shadowOf(host).getNextStartedActivity()).setup().get().findViewById(R.id.listView);
        // Chapters arrive from the server asynchronously, so this waits until the adapter holds
        // more than row items before tapping.
        waitFor(() -> list.getAdapter().getCount() > row);
        button(list, row).performClick();
        return list;
    }

    private static TextView button(ListView list, int row) {
        // Builds a fresh row view with a null convertView. The view is not attached to the list,
        // but its button's click handler acts on the adapter's item at that position.
        return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.btn_download);
    }

    private static DownloadItem row(String contentId) {
        return FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
    }

    private static int state(String contentId) {
        // Returns -1 when there is no row, so a deleted or never-started item differs from every
        // stored state.
        return row(contentId) == null ? -1 : row(contentId).getState();
    }

    private static void network(int type) {
        // The network is reported as connected and available, with subtype 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Object field(Class<?> c, String name) throws Exception {
        // Reads the field with a null receiver, so only static fields can be fetched.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static TextView findText(View v, String text) {
        // Searches depth-first in child order and returns the first match. contentEquals compares
        // the text's characters, so styled CharSequence text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        TextView found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = findText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    public static void idle(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time and advances the looper 100 ms. Requests that are
        // not multiples of 100 round up: idle(250) runs 3 steps, giving 60 ms of real sleep and
        // 300 ms of looper time.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle(100), about 10 s of real sleep and 50 s of looper time. The
        // final assert turns a timeout into a test failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle(100);
        assertTrue(condition.getAsBoolean());
    }
}
