package cn.talbevan.childmind.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.download.services.DownloadServiceListener;
import cn.talbevan.childmind.main.controller.download.DownloadActivity;
import cn.talbevan.childmind.main.controller.download.DownloadAudioFragment;
import cn.talbevan.childmind.main.controller.download.DownloadChapterListActivity;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.FilePathManager;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.download.DownloadSerial;
import cn.talbevan.childmind.model.notif.NotificationCenter;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

    @Before
    public void setUp() throws Exception {
        // Statics outlive Robolectric's per-test application and database: start them afresh.
        ((Map<?, ?>) field(FinalDb.class, "daoMap").get(null)).clear();
        field(ChapterDownloader.class, "initialized").set(null, false);
        ChapterDownloader.addListener(new DownloadServiceListener() {
            @Override
            public void onDownloadEvent(boolean res, Uri uri) {
                events.add(uri.getLastPathSegment());
            }
        });
        NotificationCenter.register(n -> notifs++, ChapterDownloader.NOTIF_STATE_CHANGED);
        network(ConnectivityManager.TYPE_WIFI);
    }

    // Downloads a story chapter: rows, file under the cache, progress then done, events; plays locally; deleted.
    @Test
    public void chapterDownloadsPlaysLocallyAndIsDeleted() throws Exception {
        download("3001", 3, "300101");
        waitFor(() -> state("300101") == DownloadItem.STATE_DONE);
        DownloadItem row = row("300101");
        File file = new File(row.getFilePath());
        assertTrue(file.getPath().startsWith(FilePathManager.downloadCache));
        assertTrue(file.length() > 2298);
        assertEquals(row.getFilesize(), file.length());
        assertEquals(file.length(), row.getDownloadSize());
        assertNotNull(FinalDbHelper.getFinalDb().findById("3001", DownloadSerial.class));
        assertTrue(events.indexOf("downloadProcess") >= 0 && events.indexOf("downloadProcess") < events.lastIndexOf("downloadStatus"));
        assertTrue(notifs > 0);
        assertEquals(file.getPath(), ResourceDetail.createResourceDetailByDownloadItem("300101").getResourceLiveUrl());

        ChapterDownloader.deleteDownloads(Collections.singletonList(row));
        idle(300);
        assertNull(row("300101"));
        assertFalse(file.exists());
        assertNull(FinalDbHelper.getFinalDb().findById("3001", DownloadSerial.class));
        assertTrue(events.contains("delete"));
        assertNull(ResourceDetail.createResourceDetailByDownloadItem("300101"));
    }

    // On mobile data without the setting downloads wait; Wi-Fi starts them, a paused one stays until resumed.
    @Test
    public void mobileDataWaitsPauseHoldsResumeDownloads() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        download("3002", 3, "300201");
        download("3002", 3, "300202");
        idle(500);
        assertEquals("当前为数据网络，WIFI下将自动开始缓存。", ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadItem.STATE_WAITING, state("300201"));
        assertFalse(new File(row("300201").getFilePath()).exists());
        ChapterDownloader.pauseDownloads(Collections.singletonList(row("300202")));
        assertEquals(DownloadItem.STATE_PAUSED, state("300202"));

        network(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> state("300201") == DownloadItem.STATE_DONE);
        assertEquals(DownloadItem.STATE_PAUSED, state("300202"));
        ChapterDownloader.resumeDownloads(Collections.singletonList(row("300202")));
        waitFor(() -> state("300202") == DownloadItem.STATE_DONE);
    }

    // The download screen lists the finished story, plays it offline, and its edit mode deletes it.
    @Test
    public void downloadScreenListsPlaysAndDeletes() throws Exception {
        download("3003", 3, "300301");
        waitFor(() -> state("300301") == DownloadItem.STATE_DONE);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        idle(300);
        View page = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadAudioFragment) page = f.getView();
        }
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.prgoress)).getText().toString().startsWith("已完成"));
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("MyDownSerialID", play.getStringExtra("EXTRA_SERIAL_ID"));
        assertEquals("300301", play.getStringExtra("EXTRA_SET_ID"));

        TextView edit = findText(activity.getWindow().getDecorView(), "编辑");
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.btn_del).performClick();
        idle(300);
        assertNull(row("300301"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("编辑", edit.getText().toString());
    }

    // A row's button in a serial's chapter list downloads that chapter and then shows it done.
    @Test
    public void chapterListButtonDownloads() throws Exception {
        Intent intent = new Intent().putExtra("serialType", 1).putExtra("serialID", "1002");
        DownloadChapterListActivity activity = Robolectric.buildActivity(DownloadChapterListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download).performClick();
        waitFor(() -> state("100201") == DownloadItem.STATE_DONE);
        idle(300);
        assertEquals("已缓存", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download)).getText());
        assertEquals(1, row("100201").getType());
    }

    private static void download(String serialId, int type, String contentId) {
        SerialDetail serial = new SerialDetail();
        serial.serialID = serialId;
        serial.serialType = type;
        ChapterItem chapter = new ChapterItem();
        chapter.contentID = contentId;
        ChapterList list = new ChapterList();
        list.items.add(chapter);
        ChapterDownloader.download(chapter, serial, list);
    }

    private static DownloadItem row(String contentId) {
        return FinalDbHelper.getFinalDb().findById(contentId, DownloadItem.class);
    }

    private static int state(String contentId) {
        return row(contentId) == null ? -1 : row(contentId).getState();
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void idle(long ms) throws InterruptedException {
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
