package cn.talbevan.childmind.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cn.talbevan.childmind.model.download.DownloadItem.*;

import android.content.Intent;
import android.net.*;
import android.view.*;
import android.widget.*;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.download.services.*;
import cn.talbevan.childmind.main.controller.download.*;
import cn.talbevan.childmind.model.JsonObj.Content.*;
import cn.talbevan.childmind.model.data.*;
import cn.talbevan.childmind.model.download.*;
import cn.talbevan.childmind.model.notif.NotificationCenter;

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
    private final List<String> events = new ArrayList<>();
    private int notifs;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before // statics outlive the per-test application, database and main looper (whose lost onTaskEnded leaves tasks "running"): start afresh
    public void setUp() throws Exception {
        ((Map<?, ?>) field(net.tsz.afinal.FinalDb.class, "daoMap")).clear();
        ((Map<?, ?>) field(ChapterDownloader.class, "running")).clear();
        ((List<?>) field(ChapterDownloader.class, "queue")).clear();
        Field f = ChapterDownloader.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        ChapterDownloader.addListener(new DownloadServiceListener() {
            public void onDownloadEvent(boolean res, Uri uri) {
                events.add(uri.getLastPathSegment());
            }
        });
        NotificationCenter.register(n -> notifs++, "Notif_State_Changed");
        network(ConnectivityManager.TYPE_WIFI);
    }

    // Downloads a story chapter: rows, file under the cache, progress then done, events; plays locally; deleted.
    @Test
    public void chapterDownloadsPlaysLocallyAndIsDeleted() throws Exception {
        download("3001", 3, "300101");
        waitFor(() -> state("300101") == STATE_DONE && events.contains("downloadStatus"));
        DownloadItem item = row("300101");
        File file = new File(item.getFilePath());
        assertTrue(file.getPath().startsWith(FilePathManager.downloadCache));
        assertTrue(file.length() > 2298 && item.getFilesize() == file.length() && item.getDownloadSize() == file.length());
        assertNotNull(FinalDbHelper.getFinalDb().findById("3001", DownloadSerial.class));
        assertTrue(notifs > 0 && events.indexOf("downloadProcess") >= 0 && events.indexOf("downloadProcess") < events.lastIndexOf("downloadStatus"));
        assertEquals(file.getPath(), ResourceDetail.createResourceDetailByDownloadItem("300101").getResourceLiveUrl());

        ChapterDownloader.deleteDownloads(Collections.singletonList(item));
        idle(300);
        assertNull(row("300101"));
        assertFalse(file.exists());
        assertNull(FinalDbHelper.getFinalDb().findById("3001", DownloadSerial.class));
        assertTrue(events.contains("delete"));
    }

    // A running download pauses; on mobile data without the setting one waits until Wi-Fi; resume completes the paused one.
    @Test
    public void pauseMobileDataWaitsAndResume() throws Exception {
        download("3002", 3, "300201");
        ChapterDownloader.pauseDownloads(Collections.singletonList(row("300201")));
        network(ConnectivityManager.TYPE_MOBILE);
        download("3002", 3, "300202");
        idle(500);
        assertEquals("当前为数据网络，WIFI下将自动开始缓存。", ShadowToast.getTextOfLatestToast());
        assertEquals(STATE_PAUSED, state("300201"));
        assertEquals(STATE_WAITING, state("300202"));
        assertFalse(new File(row("300201").getFilePath()).exists());

        network(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> state("300202") == STATE_DONE);
        assertEquals(STATE_PAUSED, state("300201"));
        ChapterDownloader.resumeDownloads(Collections.singletonList(row("300201")));
        waitFor(() -> state("300201") == STATE_DONE);
    }

    // The download screen lists the finished story, plays it offline, and its edit mode deletes it.
    @Test
    public void downloadScreenListsPlaysAndDeletes() throws Exception {
        download("3003", 3, "300301");
        waitFor(() -> state("300301") == STATE_DONE);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        View page = activity.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.prgoress)).getText().toString().startsWith("已完成"));
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("MyDownSerialID", play.getStringExtra("EXTRA_SERIAL_ID"));
        assertEquals("300301", play.getStringExtra("EXTRA_SET_ID"));

        findText(activity.getWindow().getDecorView(), "编辑").performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.btn_del).performClick();
        idle(300);
        assertNull(row("300301"));
        assertEquals(0, list.getAdapter().getCount());
    }

    // A row's button in a serial's chapter list downloads that chapter and then shows it done.
    @Test
    public void chapterListButtonDownloads() throws Exception {
        Intent intent = new Intent().putExtra("serialType", 1).putExtra("serialID", "1002");
        ListView list = (ListView) Robolectric.buildActivity(DownloadChapterListActivity.class, intent).setup().get().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download).performClick();
        waitFor(() -> state("100201") == STATE_DONE);
        idle(300);
        assertEquals("已缓存", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download)).getText());
    }

    private static void download(String serialId, int type, String contentId) {
        SerialDetail serial = new SerialDetail();
        serial.serialID = serialId;
        serial.serialType = type;
        ChapterItem chapter = new ChapterItem();
        chapter.contentID = contentId;
        ChapterDownloader.download(chapter, serial, new ChapterList());
    }

    private static DownloadItem row(String contentId) {
        return FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
    }

    private static int state(String contentId) {
        return row(contentId) == null ? -1 : row(contentId).getState();
    }

    private static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        TextView found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = findText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle(100);
        assertTrue(condition.getAsBoolean());
    }
}
