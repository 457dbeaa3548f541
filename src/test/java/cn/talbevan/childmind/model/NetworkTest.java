package cn.talbevan.childmind.model;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.talbevan.childmind.TestServer;
import cn.talbevan.childmind.model.JsonObj.Content.*;
import cn.talbevan.childmind.model.JsonObj.ContentList.ChannelSerialList;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeData;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.JsonObj.System.SystemObj;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteList;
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
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void allAges() {
        age(0);
    }

    @Test // home sections: watch tab filtered by the app's age, listen tab by style_type
    public void homeByStyleAndAge() {
        String url = URLCenter.getHomeRecommendContent();
        assertEquals(4, ((HomeData) get(url, u("style_type", 0), HomeData.class, 0)[0]).sections.get(0).contents.size());
        age(1);
        HomeData baby = (HomeData) get(url, u("style_type", 0), HomeData.class, 0)[0];
        assertEquals(1, baby.sections.get(0).dataType);
        assertEquals(2, baby.sections.get(0).contents.size());
        assertEquals(8, ((HomeData) get(url, u("style_type", 1), HomeData.class, 0)[0]).sections.get(0).dataType);
    }

    @Test // channel list pages by start/limit with the whole count
    public void channelPaging() {
        HttpUnit q = u("channel_id", 1, "channel_type", 1, "filter_age_type", 0, "start", 0, "limit", 2);
        ChannelSerialList p1 = (ChannelSerialList) get(URLCenter.getChannelListContent(), q, ChannelSerialList.class, 0)[0];
        ChannelSerialList p2 = (ChannelSerialList) get(URLCenter.getChannelListContent(), q.put("start", 2), ChannelSerialList.class, 0)[0];
        assertEquals(3, p1.recordNum);
        assertEquals(2, p1.items.size());
        assertEquals(1, p2.items.size());
        assertEquals("1003", p2.items.get(0).serialID);
    }

    @Test // serial detail, chapters, recommendations, and the chapter's resource through ContentDataProvider
    public void serialAndResource() {
        HttpUnit q = u("serial_id", "1001", "serial_type", 1);
        SerialDetail d = (SerialDetail) get(URLCenter.getSerialDetail(), q, SerialDetail.class, 0)[0];
        ChapterList cl = (ChapterList) get(URLCenter.getChapterList(), q, ChapterList.class, 0)[0];
        SerialRecommend rec = (SerialRecommend) get(URLCenter.getSerialRecommend(), q, SerialRecommend.class, 0)[0];
        assertEquals("小熊冒险记", d.getTitle());
        assertEquals(3, d.total);
        assertEquals(3, cl.items.size());
        assertEquals(2, cl.items.get(1).index);
        assertEquals(1, rec.gameItems.get(0).id);
        for (SerialItem s : rec.hotItems) assertNotEquals("1001", s.serialID);
        Object[] r = new Object[2];
        ContentDataProvider.getResourceURL("1001", cl.items.get(0).contentID, 1, (res, err) -> { r[0] = res; r[1] = err; });
        waitFor(() -> r[0] != null || r[1] != null);
        ResourceDetail res = (ResourceDetail) r[0];
        assertTrue(res.getResourceLiveUrl().startsWith(URLCenter.getBaseUrl()));
        assertTrue(res.getResourceDownloadURL().donwloadURL.startsWith(URLCenter.getBaseUrl()));
        assertTrue(res.getResourceDownloadURL().filesize > 2298);
        assertEquals(2, res.baikeCards.get(0).showTime);
    }

    @Test // favourite add/remove: broadcast, isFav in a later (cached) detail, fav list count and pages
    public void favourites() {
        List<Integer> types = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { types.add(i.getIntExtra("ExtraType", -1)); }
        }, new IntentFilter("ActionFavUpdate"));
        assertEquals(0, detail("1003").isFav);
        fav(1, "1003", null, true);
        waitFor(() -> types.contains(1));
        assertEquals(1, detail("1003").isFav);
        assertEquals("1003", favList(1, 1, 0, 1).items.get(0).serialId);
        FavoriteList all = favList(1, 1, 0, 100);
        assertEquals(all.count, all.items.size());
        assertEquals(1, favList(1, 1, all.count - 1, 5).items.size());
        fav(1, "1003", null, false);
        assertEquals(0, detail("1003").isFav);
        for (FavoriteItem f : favList(1, 1, 0, 100).items) assertNotEquals("1003", f.serialId);
        fav(3, null, "300202", true);
        waitFor(() -> types.contains(3));
        ChapterList mine = (ChapterList) get(URLCenter.getChapterList(), u("serial_id", "MyFavSerialID", "serial_type", 3), ChapterList.class, 0)[0];
        assertEquals("300202", mine.items.get(0).contentID);
        fav(3, null, "300202", false);
    }

    @Test // score: is_add 0, submit answers is_lighten/prize_type, then is_add 1
    public void scoreUpdate() {
        long cid = 1000 + System.nanoTime() % 1000000;
        assertEquals(0, score(u("id", 4, "cid", cid, "type", 1, "op_type", 1)).optInt("is_add", -1));
        JSONObject s = score(u("id", 4, "cid", cid, "type", 1, "score", 20));
        assertEquals(s.optInt("is_lighten", -1) == 1 ? 4 : 0, s.optInt("prize_type", -1));
        assertEquals(1, score(u("id", 4, "cid", cid, "type", 1, "op_type", 1)).optInt("is_add", -1));
    }

    @Test // share info and the system object DataCenter keeps
    public void shareAndSystem() {
        ShareItem si = (ShareItem) get(URLCenter.getShare(), u("type", 1, "content_id", "1001", "type_new", 1), ShareItem.class, 0)[0];
        assertEquals(0, si.res_code);
        assertTrue(si.share_title.contains("小熊冒险记"));
        assertTrue(si.share_url.startsWith("http"));
        DataCenter.getInstance().refreshSystemObj();
        waitFor(() -> "1.1.0".equals(DataCenter.getSystemObj().version));
        assertTrue(DataCenter.getSystemObj().hasNewVersion());
    }

    @Test // the birthday and the behaviour lines reach the server's store
    public void uploadsStored() {
        SPF.setAgeData("2021-3-4");
        UserHttpHelper.postAge();
        String line = "9700|" + System.nanoTime();
        UserBehavior.writeBehavorior(line);
        UserBehavior.upload();
        waitFor(() -> raw("api/state").optString("birthday").equals("2021-3-4")
                && raw("api/state").optJSONArray("behavior").toString().contains(line));
    }

    @Test // unknown id or server down: null bean and a message, on the main thread
    public void errors() {
        Object[] r = get(URLCenter.getSerialDetail(), u("serial_id", "nope"), SerialDetail.class, 0);
        assertNull(r[0]);
        assertNotNull(r[1]);
        assertEquals(true, r[3]);
        r = get("http://127.0.0.1:1/api/system", null, SystemObj.class, 3);
        assertNull(r[0]);
        assertNotNull(r[1]);
        Object[] e = new Object[1];
        ContentDataProvider.getResourceURL("1001", "nope", 1, (res, err) -> e[0] = res == null ? err : null);
        waitFor(() -> e[0] != null);
    }

    @Test // policy 3 reuses a kept answer, 0 asks again
    public void cachePolicy() {
        HttpUnit q = u("serial_id", "3002", "serial_type", 3, "t", System.nanoTime());
        assertEquals(0, ((SerialDetail) get(URLCenter.getSerialDetail(), q, SerialDetail.class, 3)[0]).isFav);
        raw("api/fav/update?fav_type=3&serial_id=3002&is_fav=1");
        assertEquals(0, ((SerialDetail) get(URLCenter.getSerialDetail(), q, SerialDetail.class, 3)[0]).isFav);
        assertEquals(1, ((SerialDetail) get(URLCenter.getSerialDetail(), q, SerialDetail.class, 0)[0]).isFav);
        raw("api/fav/update?fav_type=3&serial_id=3002&is_fav=0");
    }

    @Test // JSONBean: toString is JSON, nested list round trip, transient left out, numeric strings read
    public void jsonBean() {
        ChapterList cl = new ChapterList();
        ChapterItem c = new ChapterItem();
        c.contentID = "c1";
        c.index = 2;
        c.downState = 1;
        cl.items.add(c);
        ChapterItem back = JSONBean.getJSONBean(cl.toString(), ChapterList.class).items.get(0);
        assertEquals("c1", back.contentID);
        assertEquals(2, back.index);
        assertEquals(0, back.downState);
        ChapterList loose = JSONBean.getJSONBean("{\"serialID\":5,\"items\":[{\"index\":\"3\"}]}", ChapterList.class);
        assertEquals("5", loose.serialID);
        assertEquals(3, loose.items.get(0).index);
        assertNull(JSONBean.getJSONBean("no", ChapterList.class));
    }

    @Test // saveRecord: last record of the serial, the watched list message, "Key_Record_Update"
    public void records() {
        List<Object> got = new ArrayList<>();
        NotificationCenter.register(n -> got.add(n.name), "Key_Record_Update");
        SerialDetail d = detail("2001");
        ChapterList cl = (ChapterList) get(URLCenter.getChapterList(), u("serial_id", "2001", "serial_type", 2), ChapterList.class, 0)[0];
        RecordDbHelper.saveRecord(2, d, cl, cl.items.get(1), 5000, 60000);
        waitFor(() -> got.contains("Key_Record_Update"));
        Record r = RecordDbHelper.getLastRecordBySerialId("2001");
        assertEquals(cl.items.get(1).contentID, r.getChapterId());
        assertEquals(2, r.getChapterIndex());
        assertEquals(5000, r.getPosition());
        assertEquals(60000, r.getDuration());
        Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) { if (m.what == 17021602) got.add(m.obj); }
        };
        RecordDbHelper.getRecordByType(h, 1);
        waitFor(() -> got.size() == 2);
        RecordDbHelper.getRecordByType(h, 3);
        waitFor(() -> got.size() == 3);
        assertEquals("2001", ((RecordList) got.get(1)).getItems().get(0).getSerialId());
        for (Record x : ((RecordList) got.get(2)).getItems()) assertNotEquals("2001", x.getSerialId());
    }

    // ------------------------------------------------------------------ helpers

    private static void age(int id) {
        AgeObj a = new AgeObj();
        a.ageID = id;
        DataCenter.setCurrentAgeObj(a);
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
        assertTrue("timed out", done.getAsBoolean());
    }

    /** {bean, message, envelope, on main thread} */
    private static Object[] get(String url, HttpUnit q, Class<? extends JSONBean> cls, int policy) {
        Object[] r = new Object[4];
        ContentHttpHelper.requestGet(url, q, new JsonBeanHttpResponseHandler(cls) {
            public void onResult(JsonBeanHttpResponseHandler h, JSONBean b, ResultJBean res, String msg) {
                r[0] = b; r[1] = msg; r[2] = res; r[3] = Looper.myLooper() == Looper.getMainLooper();
            }
        }, policy);
        waitFor(() -> r[3] != null);
        return r;
    }

    private static SerialDetail detail(String id) {
        return (SerialDetail) get(URLCenter.getSerialDetail(), u("serial_id", id), SerialDetail.class, 3)[0];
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

    /** Looks at the stand-in directly (not through the app). */
    private static JSONObject raw(String pathAndQuery) {
        try (InputStream in = new URL(URLCenter.getBaseUrl() + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
