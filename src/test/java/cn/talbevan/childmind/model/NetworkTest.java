/*
 * Robolectric tests that drive the app's network helpers against a local HTTP server, which is
 * started once for the whole class. They check that uploads are stored, that errors are reported,
 * that cache policies are honoured and that play records are kept. Every bean request goes through
 * get(), which passes a JsonBeanHttpResponseHandler to ContentHttpHelper.requestGet and fills a
 * three-slot array with the bean, the message and whether the callback ran on the main looper.
 * waitFor() polls a condition while idling the main looper, so callbacks posted there get
 * delivered. raw() skips the app and reads or changes server state through the JSON "data" object
 * of a plain URL.
 */
package cn.talbevan.childmind.model;

import static org.junit.Assert.*;

import android.content.*;
import android.os.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.main.controller.HomeRecommend.HomeRecommendTest;
import cn.talbevan.childmind.main.controller.root.*;
import cn.talbevan.childmind.model.JsonObj.Content.*;
import cn.talbevan.childmind.model.JsonObj.System.*;
import cn.talbevan.childmind.model.data.*;
import cn.talbevan.childmind.model.network.*;
import cn.talbevan.childmind.model.network.config.*;
import cn.talbevan.childmind.model.network.utils.*;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.childmind.model.record.*;
import cn.talbevan.utils.json.JSONBean;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @BeforeClass
    public static void server() throws Exception { TestServer.start(); }

    @Test // the birthday and the behaviour lines reach the server's store
    public void uploadsStored() {
        SPF.setAgeData("2021-3-4");
        UserHttpHelper.postAge();
        // The nanoTime suffix makes the line unique to this run, so a match in the state can only
        // come from this upload.
        String line = "9700" + System.nanoTime();
        UserBehavior.writeBehavorior(line);
        UserBehavior.upload();
        // The regex needs the quoted birthday to appear before the behaviour line in the state's
        // JSON text.
        waitFor(() -> raw("api/state").toString().matches(".*\"2021-3-4\".*" + line + ".*"));
    }

    @Test // unknown id or server down: null bean and a message, on the main thread
    public void errors() {
        Object[] r = get(URLCenter.getSerialDetail(), u("serial_id", "nope"), SerialDetail.class, 0);
        assertNull(r[0]);
        assertNotNull(r[1]);
        // True here means the failure callback was delivered on the main looper.
        assertEquals(true, r[2]);
        // Nothing is expected to listen on loopback port 1, so this covers the server-down path,
        // here with policy 3.
        Object[] d = get("http://127.0.0.1:1/api/system", null, SystemObj.class, 3);
        assertNull(d[0]);
        assertNotNull(d[1]);
        // The callback stores err only when res is null, so d[0] becoming non-null proves the
        // error path was taken.
        ContentDataProvider.getResourceURL("1001", "nope", 1, (res, err) -> d[0] = res == null ? err : null);
        waitFor(() -> d[0] != null);
    }

    @Test // policy 3 reuses a kept answer, 0 asks again
    public void cachePolicy() {
        // The same t goes into every query, so the requests differ only in policy; a changed
        // answer at policy 0 can only come from asking the server again.
        long t = System.nanoTime();
        int was = isFav("3003", t, 3);
        raw("api/fav/update?fav_type=3&serial_id=3003&is_fav=" + (1 - was));
        assertEquals(was, isFav("3003", t, 3));
        assertEquals(1 - was, isFav("3003", t, 0));
        // Puts the flag back so that a rerun starts from the same server state.
        raw("api/fav/update?fav_type=3&serial_id=3003&is_fav=" + was);
    }

    @Test // saveRecord: last record of the serial, "Key_Record_Update" shows it in the watch tab's history, whose tap reopens it; not a listened one
    public void records() throws Exception {
        new HomePageActivityTest().reset();
        SPF.setCurrentAgeId(3);
        HomePageActivity home = HomePageActivityTest.start();
        List<Object> got = new ArrayList<>();
        NotificationCenter.register(n -> got.add(n.name), "Key_Record_Update");
        HttpUnit q = u("serial_id", "2001");
        SerialDetail d = bean(URLCenter.getSerialDetail(), q, SerialDetail.class, 0);
        ChapterList cl = bean(URLCenter.getChapterList(), q, ChapterList.class, 0);
        // items.get(1) is the second chapter, which is why the chapter index is asserted as 2;
        // 5000 and 60000 come back as position and duration.
        RecordDbHelper.saveRecord(2, d, cl, cl.items.get(1), 5000, 60000);
        waitFor(() -> got.contains("Key_Record_Update"));
        var r = RecordDbHelper.getLastRecordBySerialId("2001");
        assertEquals(cl.items.get(1).contentID, r.getChapterId());
        assertEquals(2, r.getChapterIndex());
        assertEquals("5000/60000", r.getPosition() + "/" + r.getDuration());
        Intent open = HomeRecommendTest.tap(home.homeCartoonFragment, "小星星");
        assertEquals("2/2001/200102", open.getIntExtra("serialType", 0) + "/" + open.getStringExtra("serialID") + "/" + open.getStringExtra("setID"));
        // The handler's message object becomes the second entry of got, after the notification
        // name, hence the wait for size 2.
        RecordDbHelper.getRecordByType(new Handler(Looper.getMainLooper(), m -> got.add(m.obj)), 3);
        waitFor(() -> got.size() == 2);
        for (var x : ((RecordList) got.get(1)).getItems()) assertNotEquals("2001", x.getSerialId());
        new HomePageActivityTest().end();
    }

    private static HttpUnit u(Object... kv) {
        HttpUnit u = new HttpUnit();
        // Arguments alternate key and value; with an odd count, reading the value for the last key
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) u.put((String) kv[i], kv[i + 1]);
        return u;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of a 20 ms sleep plus a main-looper idle, about 10 s of sleeping,
        // before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends JSONBean> T bean(String url, HttpUnit q, Class<T> cls, int policy) {
        return cls.cast(get(url, q, cls, policy)[0]);
    }

    private static Object[] get(String url, HttpUnit q, Class<? extends JSONBean> cls, int policy) {
        // r[2] is written last in the callback and stays null until then, so get() uses it as the
        // done flag.
        Object[] r = new Object[3];
        ContentHttpHelper.requestGet(url, q, new JsonBeanHttpResponseHandler(cls) {
            public void onResult(JsonBeanHttpResponseHandler h, JSONBean b, ResultJBean res, String msg) {
                r[0] = b; r[1] = msg; r[2] = Looper.myLooper() == Looper.getMainLooper();
            }
        }, policy);
        waitFor(() -> r[2] != null);
        return r;
    }

    private static int isFav(String id, long t, int policy) {
        return bean(URLCenter.getSerialDetail(), u("serial_id", id, "t", t), SerialDetail.class, policy).isFav;
    }

    private static JSONObject raw(String path) {
        try {
            return new JSONObject(new String(new URL(URLCenter.getBaseUrl() + path).openStream().readAllBytes(), "UTF-8")).getJSONObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
