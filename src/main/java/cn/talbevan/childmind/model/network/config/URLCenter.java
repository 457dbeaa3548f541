/*
 * Builds each endpoint URL by appending a fixed path to a base address read once from resources.
 * ContentHttpHelper uses these strings both to send requests and as HttpCache key prefixes, so
 * changing a path also changes which stored answers match.
 */
package cn.talbevan.childmind.model.network.config;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * The URLs of the content server. The server's address is the string resource
 * content_server_url (res/values/values_net.xml); the paths are fixed here.
 */
public class URLCenter {

    private static String baseUrl;

    /**
     * The server address, always ending with "/".
     */
    public static synchronized String getBaseUrl() {
        // The address is read on the first call and kept for the process; the method is
        // synchronized so two threads don't both read it. Reading resources needs
        // BaseApplication's instance, so the first call must come after that instance exists.
        if (baseUrl == null) {
            String url = BaseApplication.getInstance().getString(R.string.content_server_url).trim();
            // A trimmed " myhost/v1 " becomes "myhost/v1/", so each path is appended without a
            // doubled or missing slash.
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            baseUrl = url;
        }
        return baseUrl;
    }

    /**
     * Paths have no leading slash because the base always ends with one.
     */
    private static String url(String path) {
        return getBaseUrl() + path;
    }

    /** Home sections of the watch / listen tab (style_type 0/1). */
    public static String getHomeRecommendContent() {
        return url("api/home/recommend");
    }

    /** A channel's albums, paged by start / limit. */
    public static String getChannelListContent() {
        return url("api/channel/list");
    }

    /** A serial's detail. */
    public static String getSerialDetail() {
        // This URL and getChapterList are the prefixes ContentHttpHelper drops from HttpCache
        // after a favourite change.
        return url("api/serial/detail");
    }

    /** A serial's chapters. */
    public static String getChapterList() {
        return url("api/serial/chapters");
    }

    /** A serial's recommendations (hot serials, games). */
    public static String getSerialRecommend() {
        return url("api/serial/recommend");
    }

    /** A chapter's play / download resource. */
    public static String getResourceURL() {
        return url("api/content/resource");
    }

    /** A baike card's detail. */
    public static String getCardDetail() {
        return url("api/baike/card");
    }

    /** Adds or removes a favourite serial or chapter. */
    public static String getFavUpdate() {
        return url("api/fav/update");
    }

    /** The favourite lists and counts. */
    public static String getFavList() {
        return url("api/fav/list");
    }

    /** The puzzle game's levels. */
    public static String getGameTool() {
        return url("api/game/tool");
    }

    /** The puzzle score query and update. */
    public static String getScoreUpdate() {
        return url("api/game/score");
    }

    /** Share info and the share report. */
    public static String getShare() {
        return url("api/share");
    }

    /** The system object (latest version, update). */
    public static String getSystemObj() {
        return url("api/system");
    }

    /** The child's birthday upload (POST). */
    public static String getPostAge() {
        return url("api/user/age");
    }

    /** The behaviour log upload (POST). */
    public static String getBehaviorLog() {
        return url("api/user/behavior");
    }
}
