/*
 * Stand-in for the app's content server (the real one can't be had here).
 *
 *   java stubs/server/ContentServer.java <catalog.json> [port]      (port default 8089)
 *
 * Listens on 127.0.0.1 only. Uses nothing but the JDK (com.sun.net.httpserver) and carries its own
 * tiny JSON reader/writer. It answers every request the app makes (paths as in the app's
 * URLCenter), computed from the catalog JSON file and the media files beside
 * it, and from what earlier requests stored in memory (favourites, game scores and lit medals,
 * the child's birthday / age, behaviour logs, share reports). Media files are served as they are
 * under /media/<path relative to the catalog's folder>, with HTTP Range support.
 *
 * Every API answer is HTTP 200 with {"code":0,"msg":"ok","data":{...}}; a failure has code != 0
 * and its message in msg. GET api/state shows what has been stored (for looking in by hand).
 *
 * The catalog (see catalog/catalog.json; media paths are relative to its folder, http URLs are kept):
 *   system      {version, description, donwloadURL, forceUpdate}
 *   channels    [{channelID, channelName, channelType 1 cartoon / 2 rhymes / 3 audio, cover, desc}]
 *   serials     [{serialID, serialType 1/2/3, channelID, title, cover, desc, tag, alertMsg, ages [age ids],
 *                 games [game ids], chapters [{contentID, title, cover, duration s, media (played file),
 *                 hls (playlist), download (file with the 2298-byte head), provision, isMusicBase, lrc,
 *                 baikeCards [{id, showTime s}]}]}]
 *   games       [{id, title, cover, video, medal_id, levels [{id, video, background, main_img,
 *                 main_img_width, main_img_height, medal_id, score, tool_items [{image, video,
 *                 image_width, image_height, posx, posy}]}]}]
 *   baikeCards  [{id, title, cover, mainVoice, questVoice, medalId, items [{cover, isRight}]}]
 *   medals      [{id, type (1 login .. 6 behaviour), title, content, icon, prize_type, score (needed to light)}]
 *   share       {contentTitle, medalTitle}  ("{title}" is replaced)
 *   home        {watch: [section], listen: [section]}; a section {dataType, dataName, posTitle, limit} takes
 *               its items from "serials" [ids], "channel" id (also gives its "more"), "channels" [ids]
 *               (channel entries), "chapters" [ids] and "links" [{title, cover, url}]; items outside the
 *               request's age (age_id, else the age from the stored birthday) are left out.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContentServer {

    // ================================================================ start

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java ContentServer.java <catalog.json> [port]");
            System.exit(2);
        }
        File catalogFile = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        ContentServer server = new ContentServer(catalogFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server.new Router());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("ContentServer: catalog " + catalogFile + " (" + server.serials.size() + " serials, "
                + server.games.size() + " games), listening on http://127.0.0.1:" + port + "/");
    }

    // ================================================================ catalog

    private final File baseDir;
    private final Map<String, Object> catalog;
    private final Map<String, Map<String, Object>> serials = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> chapters = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> chapterSerial = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> games = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> cards = new LinkedHashMap<>();
    private final List<Map<String, Object>> medals = new ArrayList<>();

    @SuppressWarnings("unchecked")
    ContentServer(File catalogFile) throws IOException {
        baseDir = catalogFile.getParentFile();
        Object parsed = Json.parse(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) {
            throw new IOException("catalog is not a JSON object");
        }
        catalog = (Map<String, Object>) parsed;
        for (Map<String, Object> ch : maps(catalog.get("channels"))) {
            channels.put(num(ch.get("channelID")), ch);
        }
        for (Map<String, Object> s : maps(catalog.get("serials"))) {
            String id = str(s.get("serialID"));
            serials.put(id, s);
            for (Map<String, Object> c : maps(s.get("chapters"))) {
                chapters.put(str(c.get("contentID")), c);
                chapterSerial.put(str(c.get("contentID")), s);
            }
        }
        for (Map<String, Object> g : maps(catalog.get("games"))) {
            games.put(num(g.get("id")), g);
        }
        for (Map<String, Object> c : maps(catalog.get("baikeCards"))) {
            cards.put(num(c.get("id")), c);
        }
        medals.addAll(maps(catalog.get("medals")));
    }

    // ================================================================ stored state

    /** Everything earlier requests stored. Guarded by "this". */
    private final Map<String, Long> favSerials = new LinkedHashMap<>();   // serialID -> time
    private final Map<String, Long> favChapters = new LinkedHashMap<>();  // contentID -> time
    private final Map<Long, Long> gameScores = new LinkedHashMap<>();     // game id -> submitted score
    private final Map<Long, Long> medalScores = new LinkedHashMap<>();    // medal id -> summed score
    private final List<Long> litMedals = new ArrayList<>();
    private String birthday;
    private long storedAgeId;
    private final List<String> behaviorLines = new ArrayList<>();
    private final List<Map<String, Object>> shareReports = new ArrayList<>();
    private long clock;

    private synchronized long tick() {
        // strictly increasing, so "newest first" holds for changes within one millisecond
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    // ================================================================ HTTP

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its parameters (query and form body) and the address it reached us by. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        String base;

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        long i(String key, long def) {
            String v = s(key);
            if (v.isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getRawPath();
            int status = 200;
            try {
                while (path.contains("//")) {
                    path = path.replace("//", "/");
                }
                if (path.startsWith("/media/")) {
                    status = serveFile(ex, URLDecoder.decode(path.substring("/media/".length()), "UTF-8"));
                    return;
                }
                Req req = new Req();
                String host = ex.getRequestHeaders().getFirst("Host");
                req.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
                parseForm(ex.getRequestURI().getRawQuery(), req.p);
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req.p);
                }
                if (path.equals("/share/page")) {
                    sendBytes(ex, 200, "text/html; charset=utf-8", sharePage(req).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Object data;
                int code = 0;
                String msg = "ok";
                try {
                    data = api(path, req);
                    if (data == null) {
                        status = 404;
                        code = 404;
                        msg = "no such path: " + path;
                    }
                } catch (ApiError e) {
                    data = null;
                    code = e.code;
                    msg = e.getMessage();
                }
                Map<String, Object> env = new LinkedHashMap<>();
                env.put("code", code);
                env.put("msg", msg);
                env.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
                sendBytes(ex, status, "application/json; charset=utf-8", Json.write(env).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                status = 500;
                e.printStackTrace();
                try {
                    sendBytes(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            } finally {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
                ex.close();
            }
        }
    }

    private Object api(String path, Req r) throws ApiError {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        switch (p) {
            case "api/home/recommend":
                return homeRecommend(r);
            case "api/channel/list":
                return channelList(r);
            case "api/serial/detail":
                return serialDetail(r);
            case "api/serial/chapters":
                return chapterList(r);
            case "api/serial/recommend":
                return serialRecommend(r);
            case "api/content/resource":
                return resource(r);
            case "api/baike/card":
                return cardDetail(r);
            case "api/fav/update":
                return favUpdate(r);
            case "api/fav/list":
                return favList(r);
            case "api/game/tool":
                return gameTool(r);
            case "api/game/score":
                return gameScore(r);
            case "api/share":
                return share(r);
            case "api/system":
                return system(r);
            case "api/user/age":
                return postAge(r);
            case "api/user/behavior":
                return postBehavior(r);
            case "api/state":
                return state();
            default:
                return null;
        }
    }

    // ================================================================ ages

    /** The age the request names (age_id), else the one from the stored birthday; 0 = any. */
    private long ageOf(Req r) {
        long age = r.i("age_id", 0);
        if (age > 0) {
            return age;
        }
        synchronized (this) {
            return storedAgeId;
        }
    }

    private static boolean fitsAge(Map<String, Object> serial, long age) {
        if (age <= 0 || serial.get("ages") == null) {
            return true;
        }
        for (Object a : list(serial.get("ages"))) {
            if (num(a) == age) {
                return true;
            }
        }
        return false;
    }

    /** Age ids as the app numbers them: 1 under one year, 2 one to two, 3 three to five, 4 six and over. */
    static long ageIdForBirthday(LocalDate birth, LocalDate today) {
        int years = Period.between(birth, today).getYears();
        if (years < 1) {
            return 1;
        }
        if (years <= 2) {
            return 2;
        }
        if (years <= 5) {
            return 3;
        }
        return 4;
    }

    // ================================================================ items

    private String url(Req r, Object path) {
        String s = str(path);
        if (s.isEmpty() || s.startsWith("http://") || s.startsWith("https://")) {
            return s;
        }
        StringBuilder sb = new StringBuilder(r.base).append("media");
        for (String part : s.split("/")) {
            if (!part.isEmpty()) {
                sb.append('/').append(enc(part).replace("+", "%20"));
            }
        }
        return sb.toString();
    }

    private long fileSize(Object path) {
        String s = str(path);
        if (s.isEmpty() || s.startsWith("http")) {
            return 0;
        }
        File f = new File(baseDir, s);
        return f.isFile() ? f.length() : 0;
    }

    private synchronized int isFavSerial(String serialId) {
        return favSerials.containsKey(serialId) ? 1 : 0;
    }

    private synchronized int isFavChapter(String contentId) {
        return favChapters.containsKey(contentId) ? 1 : 0;
    }

    private static String firstChapterId(Map<String, Object> s) {
        List<Map<String, Object>> cs = maps(s.get("chapters"));
        return cs.isEmpty() ? "" : str(cs.get(0).get("contentID"));
    }

    private Map<String, Object> serialItem(Req r, Map<String, Object> s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serialID", str(s.get("serialID")));
        m.put("setContentID", firstChapterId(s));
        m.put("serialType", num(s.get("serialType")));
        m.put("title", str(s.get("title")));
        m.put("cover", url(r, s.get("cover")));
        m.put("desc", str(s.get("desc")));
        m.put("tag", str(s.get("tag")));
        m.put("total", maps(s.get("chapters")).size());
        return m;
    }

    private Map<String, Object> homeItemForSerial(Req r, Map<String, Object> s) {
        long type = num(s.get("serialType"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jumpAction", type == 1 ? 2 : type == 2 ? 3 : 4);
        m.put("seiralID", str(s.get("serialID")));
        m.put("serialType", type);
        m.put("setID", "");
        m.put("title", str(s.get("title")));
        m.put("desc", str(s.get("desc")));
        m.put("cover", url(r, s.get("cover")));
        m.put("jumpUrl", "");
        return m;
    }

    private Map<String, Object> chapterItem(Req r, Map<String, Object> s, Map<String, Object> c, int index) {
        long type = num(s.get("serialType"));
        Map<String, Object> m = new LinkedHashMap<>();
        String contentId = str(c.get("contentID"));
        m.put("contentID", contentId);
        m.put("serialID", str(s.get("serialID")));
        m.put("serialType", type);
        m.put("title", str(c.get("title")));
        m.put("cover", url(r, c.get("cover") != null ? c.get("cover") : s.get("cover")));
        m.put("index", index);
        m.put("duration", num(c.get("duration")));
        m.put("isFav", isFavChapter(contentId));
        m.put("isMusicBase", num(c.get("isMusicBase")));
        m.put("url", type == 3 ? url(r, c.get("media")) : "");
        m.put("lrcUrl", url(r, c.get("lrc")));
        return m;
    }

    private int indexOf(Map<String, Object> s, String contentId) {
        List<Map<String, Object>> cs = maps(s.get("chapters"));
        for (int i = 0; i < cs.size(); i++) {
            if (str(cs.get(i).get("contentID")).equals(contentId)) {
                return i + 1;
            }
        }
        return 0;
    }

    private Map<String, Object> serialOr404(String id) throws ApiError {
        Map<String, Object> s = serials.get(id);
        if (s == null) {
            throw new ApiError(1, "专辑不存在: " + id);
        }
        return s;
    }

    // ================================================================ home and channels

    private Object homeRecommend(Req r) {
        long style = r.i("style_type", 0);
        long age = ageOf(r);
        Map<String, Object> home = map(catalog.get("home"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> sec : maps(home.get(style == 1 ? "listen" : "watch"))) {
            List<Map<String, Object>> contents = new ArrayList<>();
            long moreId = 0, moreType = 0;
            String moreTitle = "";
            if (sec.get("serials") != null) {
                for (Object id : list(sec.get("serials"))) {
                    Map<String, Object> s = serials.get(str(id));
                    if (s != null && fitsAge(s, age)) {
                        contents.add(homeItemForSerial(r, s));
                    }
                }
            }
            if (sec.get("channel") != null) {
                Map<String, Object> ch = channels.get(num(sec.get("channel")));
                if (ch != null) {
                    for (Map<String, Object> s : serialsOfChannel(ch, age)) {
                        contents.add(homeItemForSerial(r, s));
                    }
                    moreId = num(ch.get("channelID"));
                    moreType = num(ch.get("channelType"));
                    moreTitle = str(ch.get("channelName"));
                }
            }
            if (sec.get("channels") != null) {
                for (Object id : list(sec.get("channels"))) {
                    Map<String, Object> ch = channels.get(num(id));
                    if (ch == null || serialsOfChannel(ch, age).isEmpty()) {
                        continue;
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("jumpAction", 1);
                    m.put("seiralID", String.valueOf(num(ch.get("channelID"))));
                    m.put("serialType", num(ch.get("channelType")));
                    m.put("setID", "");
                    m.put("title", str(ch.get("channelName")));
                    m.put("desc", str(ch.get("desc")));
                    m.put("cover", url(r, ch.get("cover")));
                    m.put("jumpUrl", "");
                    contents.add(m);
                }
            }
            if (sec.get("chapters") != null) {
                for (Object id : list(sec.get("chapters"))) {
                    Map<String, Object> c = chapters.get(str(id));
                    Map<String, Object> s = chapterSerial.get(str(id));
                    if (c == null || !fitsAge(s, age)) {
                        continue;
                    }
                    Map<String, Object> m = homeItemForSerial(r, s);
                    m.put("jumpAction", 5);
                    m.put("setID", str(c.get("contentID")));
                    m.put("title", str(c.get("title")));
                    m.put("cover", url(r, c.get("cover") != null ? c.get("cover") : s.get("cover")));
                    contents.add(m);
                }
            }
            for (Map<String, Object> item : maps(sec.get("links"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("jumpAction", 6);
                m.put("seiralID", "");
                m.put("serialType", 0);
                m.put("setID", "");
                m.put("title", str(item.get("title")));
                m.put("desc", str(item.get("desc")));
                m.put("cover", url(r, item.get("cover")));
                m.put("jumpUrl", url(r, item.get("url")));
                contents.add(m);
            }
            long limit = num(sec.get("limit"));
            if (limit > 0 && contents.size() > limit) {
                contents = new ArrayList<>(contents.subList(0, (int) limit));
            }
            if (contents.isEmpty()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dataType", num(sec.get("dataType")));
            m.put("dataName", str(sec.get("dataName")));
            m.put("posTitle", str(sec.get("posTitle")));
            m.put("moreID", moreId);
            m.put("moreType", moreType);
            m.put("moreTitle", moreTitle);
            m.put("contents", contents);
            out.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sections", out);
        return data;
    }

    private List<Map<String, Object>> serialsOfChannel(Map<String, Object> ch, long age) {
        List<Map<String, Object>> out = new ArrayList<>();
        long id = num(ch.get("channelID"));
        for (Map<String, Object> s : serials.values()) {
            if (num(s.get("channelID")) == id && fitsAge(s, age)) {
                out.add(s);
            }
        }
        return out;
    }

    private Object channelList(Req r) throws ApiError {
        long channelId = r.i("channel_id", 0);
        long channelType = r.i("channel_type", 0);
        long age = r.i("filter_age_type", 0);
        long start = Math.max(0, r.i("start", 0));
        long limit = r.i("limit", 30);
        Map<String, Object> ch = channels.get(channelId);
        List<Map<String, Object>> all;
        if (ch != null) {
            all = serialsOfChannel(ch, age);
        } else if (channelType > 0) {
            // no such channel: every serial of that kind
            all = new ArrayList<>();
            for (Map<String, Object> s : serials.values()) {
                if (num(s.get("serialType")) == channelType && fitsAge(s, age)) {
                    all.add(s);
                }
            }
        } else {
            throw new ApiError(1, "频道不存在: " + channelId);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (long i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            items.add(serialItem(r, all.get((int) i)));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("channelID", ch != null ? channelId : 0);
        data.put("channelName", ch != null ? str(ch.get("channelName")) : "");
        data.put("channelType", ch != null ? num(ch.get("channelType")) : channelType);
        data.put("recordNum", all.size());
        data.put("items", items);
        return data;
    }

    // ================================================================ serials and chapters

    static final String MY_FAV = "MyFavSerialID";

    /** The favourite chapters of one serial type, newest first. */
    private synchronized List<String> favChapterIds(long type) {
        List<Map.Entry<String, Long>> es = new ArrayList<>(favChapters.entrySet());
        es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : es) {
            Map<String, Object> s = chapterSerial.get(e.getKey());
            if (s != null && num(s.get("serialType")) == type) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private Object serialDetail(Req r) throws ApiError {
        String id = r.s("serial_id");
        Map<String, Object> m = new LinkedHashMap<>();
        if (MY_FAV.equals(id)) {
            long type = r.i("serial_type", 3);
            List<String> favs = favChapterIds(type);
            String cover = "";
            if (!favs.isEmpty()) {
                Map<String, Object> first = chapters.get(favs.get(0));
                Map<String, Object> s = chapterSerial.get(favs.get(0));
                cover = url(r, first.get("cover") != null ? first.get("cover") : s.get("cover"));
            }
            m.put("serialID", MY_FAV);
            m.put("serialType", type);
            m.put("title", "我喜欢的");
            m.put("cover", cover);
            m.put("desc", "");
            m.put("tag", "");
            m.put("alertMsg", favs.isEmpty() ? "您还没有收藏作品" : "");
            m.put("isFav", 1);
            m.put("total", favs.size());
            m.put("channelID", 0);
            m.put("isMyDetial", true);
            return m;
        }
        Map<String, Object> s = serialOr404(id);
        m.put("serialID", id);
        m.put("serialType", num(s.get("serialType")));
        m.put("title", str(s.get("title")));
        m.put("cover", url(r, s.get("cover")));
        m.put("desc", str(s.get("desc")));
        m.put("tag", str(s.get("tag")));
        m.put("alertMsg", str(s.get("alertMsg")));
        m.put("isFav", isFavSerial(id));
        m.put("total", maps(s.get("chapters")).size());
        m.put("channelID", num(s.get("channelID")));
        m.put("isMyDetial", false);
        return m;
    }

    private Object chapterList(Req r) throws ApiError {
        String id = r.s("serial_id");
        List<Map<String, Object>> items = new ArrayList<>();
        if (MY_FAV.equals(id)) {
            for (String cid : favChapterIds(r.i("serial_type", 3))) {
                Map<String, Object> s = chapterSerial.get(cid);
                items.add(chapterItem(r, s, chapters.get(cid), indexOf(s, cid)));
            }
        } else {
            Map<String, Object> s = serialOr404(id);
            int index = 1;
            for (Map<String, Object> c : maps(s.get("chapters"))) {
                items.add(chapterItem(r, s, c, index++));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("serialID", id);
        data.put("items", items);
        return data;
    }

    private Object serialRecommend(Req r) throws ApiError {
        String id = r.s("serial_id");
        long type;
        Map<String, Object> own = null;
        if (MY_FAV.equals(id)) {
            type = r.i("serial_type", 3);
        } else {
            own = serialOr404(id);
            type = num(own.get("serialType"));
        }
        long age = ageOf(r);
        List<Map<String, Object>> hot = new ArrayList<>();
        for (Map<String, Object> s : serials.values()) {
            if (s != own && num(s.get("serialType")) == type && fitsAge(s, age)) {
                hot.add(serialItem(r, s));
            }
        }
        List<Map<String, Object>> gameItems = new ArrayList<>();
        if (own != null) {
            for (Object gid : list(own.get("games"))) {
                Map<String, Object> g = games.get(num(gid));
                if (g == null) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", num(g.get("id")));
                m.put("video", url(r, g.get("video")));
                m.put("title", str(g.get("title")));
                m.put("cover", url(r, g.get("cover")));
                gameItems.add(m);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hotItems", hot);
        data.put("gameItems", gameItems);
        return data;
    }

    private Object resource(Req r) throws ApiError {
        String contentId = r.s("content_id");
        Map<String, Object> c = chapters.get(contentId);
        Map<String, Object> s = chapterSerial.get(contentId);
        if (c == null) {
            throw new ApiError(1, "内容不存在: " + contentId);
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("url", url(r, c.get("media")));
        u.put("donwloadURL", url(r, c.get("download")));
        u.put("hlsURL", url(r, c.get("hls")));
        u.put("provision", c.get("provision") != null ? num(c.get("provision")) : 1);
        u.put("filesize", fileSize(c.get("download")));
        List<Object> urlList = new ArrayList<>();
        urlList.add(u);
        List<Object> cardList = new ArrayList<>();
        for (Map<String, Object> bc : maps(c.get("baikeCards"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", num(bc.get("id")));
            m.put("showTime", num(bc.get("showTime")));
            cardList.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("contentID", contentId);
        data.put("serialID", str(s.get("serialID")));
        data.put("title", str(c.get("title")));
        data.put("serialTitle", str(s.get("title")));
        data.put("totalTime", num(c.get("duration")));
        data.put("urlList", urlList);
        data.put("baikeCards", cardList);
        return data;
    }

    private Object cardDetail(Req r) throws ApiError {
        long id = r.i("id", -1);
        Map<String, Object> c = cards.get(id);
        if (c == null) {
            throw new ApiError(1, "卡片不存在: " + id);
        }
        List<Object> answers = new ArrayList<>();
        for (Map<String, Object> a : maps(c.get("items"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cover", url(r, a.get("cover")));
            m.put("isRight", num(a.get("isRight")));
            answers.add(m);
        }
        long medalId = num(c.get("medalId"));
        int medalCount = 0;   // how many cards lead to this medal
        for (Map<String, Object> other : cards.values()) {
            if (num(other.get("medalId")) == medalId) {
                medalCount++;
            }
        }
        Map<String, Object> medal = medalById(medalId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("title", str(c.get("title")));
        data.put("cover", url(r, c.get("cover")));
        data.put("mainVoice", url(r, c.get("mainVoice")));
        data.put("questVoice", url(r, c.get("questVoice")));
        data.put("items", answers);
        data.put("medalId", medalId);
        data.put("medalTitle", medal != null ? str(medal.get("title")) : "");
        data.put("medalCount", medalCount);
        return data;
    }

    // ================================================================ favourites

    private Object favUpdate(Req r) throws ApiError {
        String serialId = r.s("serial_id");
        String contentId = r.s("content_id");
        boolean add = r.i("is_fav", 1) != 0;
        if (serialId.isEmpty() == contentId.isEmpty()) {
            throw new ApiError(2, "需要 serial_id 或 content_id 之一");
        }
        long now = tick();
        synchronized (this) {
            if (!serialId.isEmpty()) {
                serialOr404(serialId);
                if (add) {
                    favSerials.remove(serialId);
                    favSerials.put(serialId, now);
                } else {
                    favSerials.remove(serialId);
                }
            } else {
                if (!chapters.containsKey(contentId)) {
                    throw new ApiError(1, "内容不存在: " + contentId);
                }
                if (add) {
                    favChapters.remove(contentId);
                    favChapters.put(contentId, now);
                } else {
                    favChapters.remove(contentId);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isFav", add ? 1 : 0);
        return data;
    }

    private Map<String, Object> favItem(Req r, Map<String, Object> s, Map<String, Object> chapter) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serialId", str(s.get("serialID")));
        m.put("serialType", num(s.get("serialType")));
        if (chapter != null) {
            m.put("contentId", str(chapter.get("contentID")));
            m.put("title", str(chapter.get("title")));
            m.put("total", 1);
            m.put("cover", url(r, chapter.get("cover") != null ? chapter.get("cover") : s.get("cover")));
        } else {
            m.put("title", str(s.get("title")));
            m.put("total", maps(s.get("chapters")).size());
            m.put("cover", url(r, s.get("cover")));
        }
        m.put("tag", str(s.get("tag")));
        m.put("description", str(s.get("desc")));
        return m;
    }

    private Object favList(Req r) {
        long type = r.i("type", 1);
        long kind = r.i("kind", 1);
        long offset = Math.max(0, r.i("offset", 0));
        long size = Math.max(0, r.i("size", 0));
        List<Map<String, Object>> all = new ArrayList<>();
        synchronized (this) {
            if (kind == 1 && type == 1) {
                for (String sid : newestFirst(favSerials)) {
                    Map<String, Object> s = serials.get(sid);
                    if (s != null && num(s.get("serialType")) == type) {
                        all.add(favItem(r, s, null));
                    }
                }
            } else if (kind == 1) {
                for (String cid : favChapterIds(type)) {
                    all.add(favItem(r, chapterSerial.get(cid), chapters.get(cid)));
                }
            } else {
                // albums that are favourites or hold favourite chapters, by their newest favourite
                Map<String, Long> newest = new LinkedHashMap<>();
                for (Map.Entry<String, Long> e : favSerials.entrySet()) {
                    newest.merge(e.getKey(), e.getValue(), Math::max);
                }
                for (Map.Entry<String, Long> e : favChapters.entrySet()) {
                    Map<String, Object> s = chapterSerial.get(e.getKey());
                    if (s != null) {
                        newest.merge(str(s.get("serialID")), e.getValue(), Math::max);
                    }
                }
                for (String sid : newestFirst(newest)) {
                    Map<String, Object> s = serials.get(sid);
                    if (s != null && num(s.get("serialType")) == type) {
                        all.add(favItem(r, s, null));
                    }
                }
            }
        }
        List<Map<String, Object>> page = new ArrayList<>();
        for (long i = offset; i < all.size() && i < offset + size; i++) {
            page.add(all.get((int) i));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", all.size());
        data.put("items", page);
        return data;
    }

    private static List<String> newestFirst(Map<String, Long> times) {
        List<Map.Entry<String, Long>> es = new ArrayList<>(times.entrySet());
        es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : es) {
            out.add(e.getKey());
        }
        return out;
    }

    // ================================================================ puzzle game and medals

    private Map<String, Object> medalById(long id) {
        for (Map<String, Object> m : medals) {
            if (num(m.get("id")) == id) {
                return m;
            }
        }
        return null;
    }

    private Object gameTool(Req r) {
        Map<String, Object> g = games.get(r.i("id", -1));
        List<Object> levels = new ArrayList<>();
        if (g != null) {
            for (Map<String, Object> lv : maps(g.get("levels"))) {
                long medalId = lv.get("medal_id") != null ? num(lv.get("medal_id")) : num(g.get("medal_id"));
                Map<String, Object> medal = medalById(medalId);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", num(lv.get("id")));
                m.put("video", url(r, lv.get("video")));
                m.put("background", url(r, lv.get("background")));
                m.put("main_img", url(r, lv.get("main_img")));
                m.put("main_img_width", num(lv.get("main_img_width")));
                m.put("main_img_height", num(lv.get("main_img_height")));
                m.put("medal_id", medalId);
                m.put("medal_title", medal != null ? str(medal.get("title")) : "");
                m.put("score", num(lv.get("score")));
                List<Object> pieces = new ArrayList<>();
                for (Map<String, Object> pc : maps(lv.get("tool_items"))) {
                    Map<String, Object> pm = new LinkedHashMap<>();
                    pm.put("image", url(r, pc.get("image")));
                    pm.put("video", url(r, pc.get("video")));
                    pm.put("image_width", num(pc.get("image_width")));
                    pm.put("image_height", num(pc.get("image_height")));
                    pm.put("posx", num(pc.get("posx")));
                    pm.put("posy", num(pc.get("posy")));
                    pieces.add(pm);
                }
                m.put("tool_items", pieces);
                levels.add(m);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", levels);
        return data;
    }

    private Object gameScore(Req r) throws ApiError {
        long medalId = r.i("id", 0);
        long gameId = r.i("cid", 0);
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (this) {
            if (r.i("op_type", 0) == 1) {
                data.put("is_add", gameScores.containsKey(gameId) ? 1 : 0);
                return data;
            }
            if (r.s("score").isEmpty()) {
                throw new ApiError(2, "缺少 score");
            }
            long score = r.i("score", 0);
            Map<String, Object> medal = medalById(medalId);
            long before = gameScores.containsKey(gameId) ? gameScores.get(gameId) : 0;
            gameScores.put(gameId, score);
            long total = medalScores.getOrDefault(medalId, 0L) - before + score;
            medalScores.put(medalId, total);
            long need = medal != null ? num(medal.get("score")) : 0;
            boolean lightNow = medal != null && !litMedals.contains(medalId) && total >= need;
            if (lightNow) {
                litMedals.add(medalId);
            }
            data.put("is_lighten", lightNow ? 1 : 0);
            data.put("prize_type", lightNow ? num(medal.get("prize_type")) : 0);
            data.put("medal_id", medalId);
            data.put("medal_type", medal != null ? num(medal.get("type")) : 0);
            data.put("score", total);
            return data;
        }
    }

    // ================================================================ share

    /** "medal_<type>" names a medal by its type; anything else a serial (or a chapter). */
    private Map<String, Object> shareInfo(Req r, String contentId) {
        Map<String, Object> share = map(catalog.get("share"));
        String page = r.base + "share/page?content_id=" + enc(contentId);
        Map<String, Object> info = new LinkedHashMap<>();
        if (contentId.startsWith("medal_")) {
            long type;
            try {
                type = Long.parseLong(contentId.substring(6));
            } catch (NumberFormatException e) {
                return null;
            }
            for (Map<String, Object> m : medals) {
                if (num(m.get("type")) == type) {
                    info.put("title", str(share.get("medalTitle")).replace("{title}", str(m.get("title"))));
                    info.put("content", str(m.get("content")));
                    info.put("img", url(r, m.get("icon")));
                    info.put("url", page);
                    return info;
                }
            }
            return null;
        }
        Map<String, Object> s = serials.get(contentId);
        Map<String, Object> c = null;
        if (s == null) {
            c = chapters.get(contentId);
            s = chapterSerial.get(contentId);
        }
        if (s == null) {
            return null;
        }
        String title = c != null ? str(s.get("title")) + " " + str(c.get("title")) : str(s.get("title"));
        info.put("title", str(share.get("contentTitle")).replace("{title}", title));
        info.put("content", str(s.get("desc")));
        info.put("img", url(r, c != null && c.get("cover") != null ? c.get("cover") : s.get("cover")));
        info.put("url", page);
        return info;
    }

    private Object share(Req r) {
        String contentId = r.s("content_id");
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> info = shareInfo(r, contentId);
        if (r.i("type", 1) == 2) {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("content_id", contentId);
            report.put("share_type", r.i("share_type", 0));
            report.put("type_new", r.i("type_new", 0));
            report.put("time", System.currentTimeMillis());
            int count = 0;
            synchronized (this) {
                shareReports.add(report);
                for (Map<String, Object> rep : shareReports) {
                    if (contentId.equals(rep.get("content_id"))) {
                        count++;
                    }
                }
            }
            data.put("res_code", info != null ? 0 : 1);
            data.put("share_count", count);
            return data;
        }
        if (info == null) {
            data.put("res_code", 1);
            return data;
        }
        data.put("res_code", 0);
        data.put("share_title", info.get("title"));
        data.put("share_content", info.get("content"));
        data.put("share_img", info.get("img"));
        data.put("share_url", info.get("url"));
        return data;
    }

    private String sharePage(Req r) {
        Map<String, Object> info = shareInfo(r, r.s("content_id"));
        if (info == null) {
            return "<html><body>not found</body></html>";
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + html(str(info.get("title"))) + "</title></head><body><h1>"
                + html(str(info.get("title"))) + "</h1><p>" + html(str(info.get("content"))) + "</p><img src=\""
                + html(str(info.get("img"))) + "\"></body></html>";
    }

    // ================================================================ system and user

    private Object system(Req r) {
        Map<String, Object> sys = map(catalog.get("system"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", str(sys.get("version")));
        data.put("description", str(sys.get("description")));
        data.put("donwloadURL", url(r, sys.get("donwloadURL")));
        data.put("forceUpdate", num(sys.get("forceUpdate")));
        return data;
    }

    private Object postAge(Req r) throws ApiError {
        String b = r.s("birthday");
        LocalDate date;
        try {
            date = LocalDate.parse(b, DateTimeFormatter.ofPattern("y-M-d"));
        } catch (Exception e) {
            throw new ApiError(2, "生日格式不对: " + b);
        }
        long age = ageIdForBirthday(date, LocalDate.now());
        synchronized (this) {
            birthday = b;
            storedAgeId = age;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("age_id", age);
        return data;
    }

    private Object postBehavior(Req r) {
        int added = 0;
        synchronized (this) {
            for (String line : r.s("log").split("\n")) {
                if (!line.trim().isEmpty()) {
                    behaviorLines.add(line.trim());
                    added++;
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", added);
        return data;
    }

    private synchronized Object state() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("favSerials", newestFirst(favSerials));
        data.put("favChapters", newestFirst(favChapters));
        Map<String, Object> scores = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> e : gameScores.entrySet()) {
            scores.put(String.valueOf(e.getKey()), e.getValue());
        }
        data.put("gameScores", scores);
        data.put("litMedals", new ArrayList<>(litMedals));
        data.put("birthday", birthday == null ? "" : birthday);
        data.put("ageID", storedAgeId);
        data.put("behavior", new ArrayList<>(behaviorLines));
        data.put("shareReports", new ArrayList<>(shareReports));
        return data;
    }

    // ================================================================ files

    private int serveFile(HttpExchange ex, String rel) throws IOException {
        File f = new File(baseDir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(baseDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            sendBytes(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return 404;
        }
        long length = f.length();
        long from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).trim().split("-", -1);
            try {
                if (se[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(se[1]));
                } else {
                    from = Long.parseLong(se[0]);
                    if (!se[1].isEmpty()) {
                        to = Math.min(length - 1, Long.parseLong(se[1]));
                    }
                }
                if (from >= length || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return 416;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            } catch (NumberFormatException e) {
                from = 0;
                to = length - 1;
            }
        }
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[16384];
            long left = count;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the player closed the connection early: normal for media
        }
        return status;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".lrc") || n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ================================================================ catalog value helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : list(o)) {
            if (e instanceof Map) {
                out.add(map(e));
            }
        }
        return out;
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        if (o instanceof String) {
            try {
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // ================================================================ JSON

    /** A tiny JSON reader (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) {
                throw p.error("trailing characters");
            }
            return v;
        }

        private IllegalArgumentException error(String what) {
            int line = 1;
            for (int k = 0; k < i && k < s.length(); k++) {
                if (s.charAt(k) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("JSON: " + what + " at line " + line + " (offset " + i + ")");
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            switch (c) {
                case '{':
                    return object();
                case '[':
                    return array();
                case '"':
                    return string();
                case 't':
                    return word("true", Boolean.TRUE);
                case 'f':
                    return word("false", Boolean.FALSE);
                case 'n':
                    return word("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw error("unexpected '" + c + "'");
            }
        }

        private Object word(String w, Object v) {
            if (!s.startsWith(w, i)) {
                throw error("expected " + w);
            }
            i += w.length();
            return v;
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (true) {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') {
                    throw error("expected a key");
                }
                String k = string();
                ws();
                if (i >= s.length() || s.charAt(i) != ':') {
                    throw error("expected ':'");
                }
                i++;
                ws();
                m.put(k, value());
                ws();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                } else if (i < s.length() && s.charAt(i) == '}') {
                    i++;
                    return m;
                } else {
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == ']') {
                i++;
                return l;
            }
            while (true) {
                ws();
                l.add(value());
                ws();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                } else if (i < s.length() && s.charAt(i) == ']') {
                    i++;
                    return l;
                } else {
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw error("unterminated escape");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private Object number() {
            int start = i;
            if (s.charAt(i) == '-') {
                i++;
            }
            boolean frac = false;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    i++;
                } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                    frac = true;
                    i++;
                } else {
                    break;
                }
            }
            String n = s.substring(start, i);
            try {
                return frac ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
            } catch (NumberFormatException e) {
                throw error("bad number " + n);
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    sb.append("null");
                } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                    sb.append((long) d);
                } else {
                    sb.append(d);
                }
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object e : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, e);
                }
                sb.append(']');
            } else {
                quote(sb, String.valueOf(v));
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
