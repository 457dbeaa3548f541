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
import cn.talbevan.childmind.model.JsonObj.Content.*;
import cn.talbevan.childmind.model.JsonObj.ContentList.*;
import cn.talbevan.childmind.model.JsonObj.HomePage.*;
import cn.talbevan.childmind.model.JsonObj.System.*;
import cn.talbevan.childmind.model.JsonObj.favorite.*;
import cn.talbevan.childmind.model.data.*;
import cn.talbevan.childmind.model.network.*;
import cn.talbevan.childmind.model.network.config.*;
import cn.talbevan.childmind.model.network.utils.*;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.childmind.model.record.*;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.sharesdk.ShareItem;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @BeforeClass
    public static void server() throws Exception { TestServer.start(); }

    @Test // home sections: watch tab filtered by the app's age, listen tab by style_type
    public void homeByStyleAndAge() {
        age(1);
        assertEquals("[2001, 1003]", banner(0));
        age(4);
        assertEquals("[1001, 1002]", banner(0));
        assertTrue(banner(1).contains("3001"));
    }

    @Test // channel list pages by start/limit with the whole count
    public void channelPaging() {
        String url = URLCenter.getChannelListContent();
        HttpUnit q = u("channel_id", 1, "channel_type", 1, "filter_age_type", 0, "start", 0, "limit", 2);
        ChannelSerialList p1 = bean(url, q, ChannelSerialList.class, 0);
        ChannelSerialList p2 = bean(url, q.put("start", 2), ChannelSerialList.class, 0);
        assertEquals(3, p1.recordNum);
        assertEquals(2, p1.items.size());
        assertEquals(1, p2.items.size());
        assertEquals("1003", p2.items.get(0).serialID);
    }

    @Test // serial detail, chapters, recommendations; getResourceURL's play/download URLs
    public void serialAndResource() {
        HttpUnit q = u("serial_id", "1001", "serial_type", 1);
        SerialDetail d = bean(URLCenter.getSerialDetail(), q, SerialDetail.class, 0);
        ChapterList cl = bean(URLCenter.getChapterList(), q, ChapterList.class, 0);
        SerialRecommend rec = bean(URLCenter.getSerialRecommend(), q, SerialRecommend.class, 0);
        assertEquals("小熊冒险记", d.getTitle());
        assertEquals(3, d.total);
        assertEquals(3, cl.items.size());
        assertEquals(2, cl.items.get(1).index);
        assertEquals(1, rec.gameItems.get(0).id);
        ResourceDetail[] r = new ResourceDetail[1];
        ContentDataProvider.getResourceURL("1001", cl.items.get(0).contentID, 1, (res, err) -> r[0] = res);
        waitFor(() -> r[0] != null);
        ContentURL dl = r[0].getResourceDownloadURL();
        assertTrue(r[0].getResourceLiveUrl().startsWith(URLCenter.getBaseUrl()));
        assertTrue(dl.donwloadURL.startsWith(URLCenter.getBaseUrl()) && dl.filesize > 2298);
        assertEquals(2, r[0].baikeCards.get(0).showTime);
    }

    @Test // favourite add/remove: broadcast, isFav in a later cached detail, fav list count/pages
    public void favourites() {
        List<Integer> types = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { types.add(i.getIntExtra("ExtraType", -1)); }
        }, new IntentFilter("ActionFavUpdate"));
        raw("api/fav/update?fav_type=1&serial_id=1003&is_fav=0");
        assertEquals(0, isFav("1003", 0, 3));
        fav(1, "1003", null, true);
        waitFor(() -> types.contains(1));
        assertEquals(1, isFav("1003", 0, 3));
        assertTrue(favList(1, 1, 0, 99).toString().contains("\"1003\""));
        int n = favList(1, 1, 0, 0).count;
        assertEquals(1, favList(1, 1, n - 1, 5).items.size());
        fav(1, "1003", null, false);
        assertEquals(0, isFav("1003", 0, 3));
        assertFalse(favList(1, 1, 0, 99).toString().contains("\"1003\""));
        fav(3, null, "300202", true);
        waitFor(() -> types.contains(3));
        ChapterList mine = bean(URLCenter.getChapterList(), u("serial_id", "MyFavSerialID", "serial_type", 3), ChapterList.class, 0);
        assertTrue(mine.toString().contains("\"300202\""));
        fav(3, null, "300202", false);
    }

    @Test // score: is_add 0, submit answers is_lighten/prize_type, then is_add 1
    public void scoreUpdate() {
        long cid = 1000 + System.nanoTime() % 1000000;
        HttpUnit ask = u("id", 4, "cid", cid, "type", 1, "op_type", 1);
        assertEquals(0, score(ask).optInt("is_add", -1));
        JSONObject s = score(u("id", 4, "cid", cid, "type", 1, "score", 20));
        assertEquals(s.optInt("is_lighten", -1) == 1 ? 4 : 0, s.optInt("prize_type", -1));
        assertEquals(1, score(ask).optInt("is_add", -1));
    }

    @Test // share info and the system object DataCenter keeps
    public void shareAndSystem() {
        ShareItem si = bean(URLCenter.getShare(), u("type", 1, "content_id", "1001", "type_new", 1), ShareItem.class, 0);
        assertEquals(0, si.res_code);
        assertTrue(si.share_title.contains("小熊冒险记") && si.share_url.startsWith("http"));
        DataCenter.getInstance().refreshSystemObj();
        waitFor(() -> "1.1.0".equals(DataCenter.getSystemObj().version));
        assertTrue(DataCenter.getSystemObj().hasNewVersion());
    }

    @Test // the birthday and the behaviour lines reach the server's store
    public void uploadsStored() {
        SPF.setAgeData("2021-3-4");
        UserHttpHelper.postAge();
        String line = "9700" + System.nanoTime();
        UserBehavior.writeBehavorior(line);
        UserBehavior.upload();
        waitFor(() -> raw("api/state").toString().matches(".*\"2021-3-4\".*" + line + ".*"));
    }

    @Test // unknown id or server down: null bean and a message, on the main thread
    public void errors() {
        Object[] r = get(URLCenter.getSerialDetail(), u("serial_id", "nope"), SerialDetail.class, 0);
        assertNull(r[0]);
        assertNotNull(r[1]);
        assertEquals(true, r[2]);
        Object[] d = get("http://127.0.0.1:1/api/system", null, SystemObj.class, 3);
        assertNull(d[0]);
        assertNotNull(d[1]);
        ContentDataProvider.getResourceURL("1001", "nope", 1, (res, err) -> d[0] = res == null ? err : null);
        waitFor(() -> d[0] != null);
    }

    @Test // policy 3 reuses a kept answer, 0 asks again
    public void cachePolicy() {
        long t = System.nanoTime();
        int was = isFav("3003", t, 3);
        raw("api/fav/update?fav_type=3&serial_id=3003&is_fav=" + (1 - was));
        assertEquals(was, isFav("3003", t, 3));
        assertEquals(1 - was, isFav("3003", t, 0));
        raw("api/fav/update?fav_type=3&serial_id=3003&is_fav=" + was);
    }

    @Test // JSONBean: nested list round trip through toString, transient left out, "3" read as int
    public void jsonBean() {
        ChapterList cl = JSONBean.getJSONBean("{'serialID':5,'items':[{'contentID':'c1','index':'3'}]}", ChapterList.class);
        cl.items.get(0).downState = 1;
        ChapterItem back = JSONBean.getJSONBean(cl.toString(), ChapterList.class).items.get(0);
        assertEquals("5", cl.serialID);
        assertEquals("c1", back.contentID);
        assertEquals(3, back.index);
        assertEquals(0, back.downState);
        assertNull(JSONBean.getJSONBean("no", ChapterList.class));
    }

    @Test // saveRecord: last record of the serial, the watched list message, "Key_Record_Update"
    public void records() {
        List<Object> got = new ArrayList<>();
        NotificationCenter.register(n -> got.add(n.name), "Key_Record_Update");
        HttpUnit q = u("serial_id", "2001");
        SerialDetail d = bean(URLCenter.getSerialDetail(), q, SerialDetail.class, 0);
        ChapterList cl = bean(URLCenter.getChapterList(), q, ChapterList.class, 0);
        RecordDbHelper.saveRecord(2, d, cl, cl.items.get(1), 5000, 60000);
        waitFor(() -> got.contains("Key_Record_Update"));
        var r = RecordDbHelper.getLastRecordBySerialId("2001");
        assertEquals(cl.items.get(1).contentID, r.getChapterId());
        assertEquals(2, r.getChapterIndex());
        assertEquals("5000/60000", r.getPosition() + "/" + r.getDuration());
        Handler h = new Handler(Looper.getMainLooper(), m -> got.add(m.what == 17021602 ? m.obj : null));
        RecordDbHelper.getRecordByType(h, 1);
        waitFor(() -> got.size() == 2);
        RecordDbHelper.getRecordByType(h, 3);
        waitFor(() -> got.size() == 3);
        assertEquals("2001", ((RecordList) got.get(1)).getItems().get(0).getSerialId());
        for (var x : ((RecordList) got.get(2)).getItems()) assertNotEquals("2001", x.getSerialId());
    }

    private static void age(int id) {
        DataCenter.setCurrentAgeObj(JSONBean.getJSONBean("{'ageID':" + id + "}", AgeObj.class));
    }

    private static String banner(int style) {
        List<String> ids = new ArrayList<>();
        HomeData d = bean(URLCenter.getHomeRecommendContent(), u("style_type", style), HomeData.class, 0);
        for (var i : d.sections.get(0).contents) ids.add(i.seiralID);
        return ids.toString();
    }

    private static HttpUnit u(Object... kv) {
        HttpUnit u = new HttpUnit();
        for (int i = 0; i < kv.length; i += 2) u.put((String) kv[i], kv[i + 1]);
        return u;
    }

    private static void waitFor(BooleanSupplier done) {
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

    private static void fav(int type, String serial, String content, boolean add) {
        String[] r = {"pending"};
        ContentHttpHelper.requestContentFavState(type, serial, content, add, err -> r[0] = err);
        waitFor(() -> r[0] != "pending");
        assertNull(r[0]);
    }

    private static FavoriteList favList(int type, int kind, int offset, int size) {
        FavoriteList[] r = new FavoriteList[1];
        ContentHttpHelper.requestFavList(type, kind, offset, size, (list, err) -> r[0] = list);
        waitFor(() -> r[0] != null);
        return r[0];
    }

    private static JSONObject score(HttpUnit q) {
        JSONObject[] r = new JSONObject[1];
        ContentHttpHelper.requestGet(URLCenter.getScoreUpdate(), q, new JsonObjectResponseHandler() {
            public void onSuccess(JSONObject o) { r[0] = o; }
            public void onFailure(Throwable e) { r[0] = new JSONObject(); }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    private static JSONObject raw(String path) {
        try {
            return new JSONObject(new String(new URL(URLCenter.getBaseUrl() + path).openStream().readAllBytes(), "UTF-8")).getJSONObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
