/*
 * Sends requests to the content server and turns the answers into handler callbacks. Each public
 * call copies the caller's parameters, adds age_id and queues the exchange on a pool of four
 * worker threads. execute does the HTTP exchange; dispatch parses the code/msg/data envelope,
 * stores successful GET bodies in HttpCache when asked to, and calls dispatchSuccess or
 * dispatchFailure. GETs look in HttpCache before the exchange and, if the network fails, after it.
 * The favourite helpers use the internal get with caching off and pass the handler's result to
 * their listeners.
 */
package cn.talbevan.childmind.model.network;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.model.JsonObj.favorite.FavoriteList;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.info.ClientInfo;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpCache;
import cn.talbevan.childmind.model.network.utils.HttpResponseHandler;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.utils.json.JSONBean;

/**
 * Requests to the content server. Each request runs on a worker thread with HttpURLConnection;
 * the handler gets its result on the main thread. Every request carries the common parameters
 * (the current age). Successful answers are kept in HttpCache; the cache policy of a GET is how
 * many hours a kept answer is used instead of asking again (0: always ask). When the server
 * can't be reached, a GET with a policy above 0 falls back to a kept answer of any age.
 */
public class ContentHttpHelper {

    private static final String TAG = "ContentHttpHelper";

    /** Broadcast sent after a favourite changed; FavoriteActivity reloads the tab of ExtraType. */
    public static final String ACTION_FAV_UPDATE = "ActionFavUpdate";
    public static final String EXTRA_TYPE = "ExtraType";

    /**
     * Times are in milliseconds: 8 s to connect, and 15 s of silence while reading before execute
     * throws.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Four daemon threads, so at most four exchanges run at once and the rest wait in order;
     * daemon threads don't keep the process alive. count is raised under the factory's lock, which
     * gives the names ContentHttp-1, ContentHttp-2 and so on.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ContentHttp-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface FavUpdateListener {
        /** error is null when the change was stored. */
        void onFavUpdated(String error);
    }

    public interface FavListListener {
        /** errorMsg is null on success; list is null on failure. */
        void onResult(FavoriteList list, String errorMsg);
    }

    /**
     * With no cache policy the server is always asked, but a successful answer is still stored.
     */
    public static void requestGet(String url, HttpUnit params, HttpResponseHandler handler) {
        requestGet(url, params, handler, 0);
    }

    /**
     * @param cachePolicy hours a kept answer of the same request is used without asking the
     *                    server; 0 always asks.
     */
    public static void requestGet(String url, HttpUnit params, HttpResponseHandler handler, int cachePolicy) {
        get(url, params, handler, cachePolicy, true);
    }

    /**
     * store says whether a successful network answer is written to HttpCache: the public GETs pass
     * true and the favourite requests pass false. The parameters and the full URL are built on the
     * caller's thread, so later changes to params don't reach the request.
     */
    private static void get(final String url, HttpUnit params, final HttpResponseHandler handler, final int cachePolicy, final boolean store) {
        final HttpUnit unit = withCommonParams(params);
        final String query = unit.toQueryString();
        // The query joins the URL with "?", or with "&" when the URL already has one:
        // ".../list?x=1" plus "age_id=3" gives ".../list?x=1&age_id=3". This full URL is also the
        // cache key.
        final String fullUrl = query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A policy of 2 hours accepts an answer stored up to 7,200,000 ms ago. dispatch is
                // told not to store it again, so its stored time isn't refreshed.
                if (cachePolicy > 0) {
                    String cached = HttpCache.get(fullUrl, cachePolicy * 3600000L);
                    // dispatch returns false for a stored body that isn't a successful envelope
                    // and deletes it, so the request goes on to the server.
                    if (cached != null && dispatch(fullUrl, cached, true, handler, false)) {
                        return;
                    }
                }
                String body;
                try {
                    // A non-200 status also arrives here as an IOException, so it takes the stale
                    // fallback too.
                    body = execute(fullUrl, null);
                } catch (IOException e) {
                    Log.w(TAG, "GET " + fullUrl + " failed: " + e);
                    // -1 accepts a stored answer of any age; with policy 0 nothing is read.
                    String stale = cachePolicy > 0 ? HttpCache.get(fullUrl, -1) : null;
                    if (stale != null && dispatch(fullUrl, stale, true, handler, false)) {
                        return;
                    }
                    if (handler != null) {
                        handler.dispatchFailure(null, networkMessage(e), e);
                    }
                    return;
                }
                // This is a server answer, so dispatch returns true even for parse errors and
                // error codes, and hands them to the handler as failures; its result is not needed
                // here.
                dispatch(fullUrl, body, false, handler, store);
            }
        });
    }

    /**
     * A form POST (the common parameters ride in the body too). Answers are never cached.
     */
    public static void requestPost(final String url, HttpUnit params, final HttpResponseHandler handler) {
        // The parameters are copied before queueing, and the whole encoded form, age_id included,
        // becomes the body.
        final HttpUnit unit = withCommonParams(params);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = execute(url, unit.toQueryString());
                } catch (IOException e) {
                    Log.w(TAG, "POST " + url + " failed: " + e);
                    if (handler != null) {
                        handler.dispatchFailure(null, networkMessage(e), e);
                    }
                    return;
                }
                // cacheIt is false, so POST answers are never stored.
                dispatch(url, body, false, handler, false);
            }
        });
    }

    /**
     * Adds (fav true) or removes a favourite: a serial when serialId is given, else the chapter
     * contentId. On success the kept serial details and chapter lists are dropped (they carry
     * isFav), the broadcast "ActionFavUpdate" with ExtraType = serialType is sent, and the
     * listener gets null; on failure it gets the message.
     */
    public static void requestContentFavState(final int serialType, String serialId, String contentId, boolean fav, final FavUpdateListener listener) {
        // Only one id is sent: serial_id whenever serialId isn't null, otherwise content_id, which
        // is left out if contentId is also null because HttpUnit drops null values.
        HttpUnit unit = new HttpUnit();
        unit.put("fav_type", serialType);
        if (serialId != null) {
            unit.put("serial_id", serialId);
        } else {
            unit.put("content_id", contentId);
        }
        // is_fav is sent as 1 or 0; the request below uses policy 0 and store false, so a
        // favourite change always reaches the server and its answer is never stored.
        unit.put("is_fav", fav ? 1 : 0);
        get(URLCenter.getFavUpdate(), unit, new JsonBeanHttpResponseHandler(ResultJBean.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // onResult runs on the main thread, so the cache drops and the broadcast happen
                // there, and only after the server confirmed. Removing by prefix drops every
                // stored detail and chapter list whatever its parameters, because the cache keys
                // start with the bare URL.
                if (msg == null) {
                    HttpCache.removeByPrefix(URLCenter.getSerialDetail());
                    HttpCache.removeByPrefix(URLCenter.getChapterList());
                    Intent intent = new Intent(ACTION_FAV_UPDATE);
                    intent.putExtra(EXTRA_TYPE, serialType);
                    BaseApplication.getInstance().sendBroadcast(intent);
                }
                // The listener also hears about failures, with the message from the handler.
                if (listener != null) {
                    listener.onFavUpdated(msg);
                }
            }
        }, 0, false);
    }

    /**
     * A page of favourites of type (1 animation, 2 nursery rhymes, 3 audio). kind 1: the
     * favourite serials (type 1) or chapters (types 2, 3); kind 2: the albums. count is the whole
     * number, items the page [offset, offset + size). Never cached.
     */
    public static void requestFavList(int type, int kind, int offset, int size, final FavListListener listener) {
        HttpUnit unit = new HttpUnit();
        unit.put("type", type);
        unit.put("kind", kind);
        unit.put("offset", offset);
        // Policy 0 and store false below, so each page is fetched fresh.
        unit.put("size", size);
        get(URLCenter.getFavList(), unit, new JsonBeanHttpResponseHandler(FavoriteList.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // The bean is a FavoriteList because the handler was built with that class; it is
                // null whenever msg isn't.
                if (listener != null) {
                    listener.onResult((FavoriteList) bean, msg);
                }
            }
        }, 0, false);
    }

    // ---------------------------------------------------------------------------------------------

    private static HttpUnit withCommonParams(HttpUnit params) {
        // A fresh HttpUnit is built, so the caller's object is never changed and can be reused.
        HttpUnit unit = new HttpUnit();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
                unit.put(entry.getKey(), entry.getValue());
            }
        }
        // An age_id the caller put stays; otherwise the current age is added.
        if (!unit.has("age_id")) {
            int ageId = 0;
            try {
                // If reading the current age throws for any reason, age_id 0 is sent.
                ageId = DataCenter.getCurrentAgeObj().ageID;
            } catch (Exception e) {
                // no age yet
            }
            unit.put("age_id", ageId);
        }
        return unit;
    }

    /**
     * Reads the envelope and hands it on. Returns false (and hands nothing on) when
     * failIfBroken is false and the body is not a successful answer, so a caller can try
     * something else; with failIfBroken true a broken answer is handed on as a failure.
     */
    private static boolean dispatch(String key, String body, boolean fromCache, HttpResponseHandler handler, boolean cacheIt) {
        // key becomes result.url, so for a GET it holds the full URL with its query.
        ResultJBean result = new ResultJBean();
        result.url = key;
        result.fromCache = fromCache;
        JSONObject envelope;
        try {
            envelope = new JSONObject(body);
        } catch (JSONException e) {
            // A corrupt stored body is deleted and reported as unusable, which lets the caller ask
            // the server; a corrupt server body is a failure for the handler.
            if (fromCache) {
                HttpCache.remove(key);
                return false;
            }
            Log.w(TAG, key + ": not JSON");
            if (handler != null) {
                handler.dispatchFailure(null, "数据解析失败", e);
            }
            return true;
        }
        // A missing code reads as -1, which isSuccess rejects.
        result.code = envelope.optInt("code", -1);
        result.msg = envelope.optString("msg", null);
        JSONObject data = envelope.optJSONObject("data");
        // A missing or non-object data becomes an empty object, so dispatchSuccess never gets
        // null.
        if (data == null) {
            data = new JSONObject();
        }
        result.data = data;
        if (!result.isSuccess()) {
            if (fromCache) {
                HttpCache.remove(key);
                return false;
            }
            if (handler != null) {
                // Uses the server's msg when it has text; otherwise a fixed text followed by the
                // code in brackets, so code 5 ends in "(5)".
                handler.dispatchFailure(result, result.msg != null && result.msg.length() > 0 ? result.msg : "请求失败(" + result.code + ")", null);
            }
            return true;
        }
        // The body is stored before the handler runs, so a request for the same key made from the
        // callback already finds it.
        if (cacheIt) {
            HttpCache.put(key, body);
        }
        if (handler != null) {
            handler.dispatchSuccess(result, data, key);
        }
        return true;
    }

    /**
     * Every network failure gets the same fixed message, whatever the exception.
     */
    private static String networkMessage(IOException e) {
        return "网络连接失败，请稍后重试";
    }

    /**
     * One HTTP exchange: a GET when postBody is null, else a form POST. Returns the body of a
     * 200 answer; anything else throws.
     */
    private static String execute(String url, String postBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Turning off the platform's HTTP cache leaves HttpCache as the only cache.
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // The User-Agent header is left out when ClientInfo throws.
            String ua = null;
            try {
                ua = ClientInfo.getUA();
            } catch (Exception e) {
                // no user agent
            }
            if (ua != null) {
                connection.setRequestProperty("User-Agent", ua);
            }
            connection.setRequestProperty("Accept", "application/json");
            if (postBody != null) {
                // The length given to setFixedLengthStreamingMode is the UTF-8 byte count, which
                // is larger than the character count for non-ASCII text, and it must match the
                // bytes written.
                byte[] bytes = postBody.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            // Any status but 200, even another 2xx, throws, so callers treat it as a network
            // failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Bytes are collected first and decoded once at the end, so a multi-byte character
                // split between two reads still decodes correctly.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs after the streams close, both on success and on every throw.
            connection.disconnect();
        }
    }
}
