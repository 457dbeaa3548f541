/*
 * Keeps each setting under its own key in one private preferences file, with a typed getter and
 * setter per setting. Every call fetches the preferences afresh from the application, so any class
 * can use it without a Context. Setters use apply, so a new value is readable at once while the
 * disk write happens in the background. The medal and rating data are stored as JSON strings, and
 * the honour counts and rating JSON are package-private, for UserMedalCenter.
 */
package cn.talbevan.childmind.model.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;

/**
 * The app's stored settings and small state (SharedPreferences "childmind").
 */
public class SPF {

    private static final String NAME = "childmind";

    /**
     * The key strings are what is on disk; renaming one drops the value stored under the old key
     * and brings back the getter's default.
     */
    private static final String KEY_FIRST_INSTALL = "firstInstall";
    private static final String KEY_LOGIN_TIME = "loginTime";
    private static final String KEY_IS_LIGHTEN = "isLighten";
    private static final String KEY_PRIZE_TYPE = "prizeType";
    private static final String KEY_USER_MEDAL_ITEM = "userMedalItem";
    private static final String KEY_AGE_DATA = "ageData";
    private static final String KEY_CURRENT_AGE_ID = "currentAgeId";
    private static final String KEY_POST_SHARE_ID = "postShareId";
    private static final String KEY_TYPE_NEW = "typeNew";
    private static final String KEY_SHARE_TYPE = "shareType";
    private static final String KEY_DOWNLOAD_IN_CELLULAR = "enableDownloadInCellular";
    /**
     * A prefix, not a whole key: the medal type is appended, so type 4 is stored under
     * honorTimes_4.
     */
    private static final String KEY_HONOR_TIMES = "honorTimes_";
    private static final String KEY_MARK_OBJ = "markObj";
    private static final String KEY_PARENT_LOCK_LIMIT = "parentLockLimit";

    private static SharedPreferences sp() {
        // Looked up on each call rather than cached, so it only needs
        // BaseApplication.getInstance() to be set.
        return BaseApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ---- first install: true until the guide has been completed
    public static boolean getFirstInstall() {
        return sp().getBoolean(KEY_FIRST_INSTALL, true);
    }

    public static void setFirstInstall(boolean firstInstall) {
        sp().edit().putBoolean(KEY_FIRST_INSTALL, firstInstall).apply();
    }

    // ---- time of the last daily sign-in (ms), 0 = never
    public static long getLoginTime() {
        return sp().getLong(KEY_LOGIN_TIME, 0);
    }

    public static void setLoginTime(long time) {
        sp().edit().putLong(KEY_LOGIN_TIME, time).apply();
    }

    // ---- a medal lit and not shown yet (1), its prize type, and the medal
    public static int getIsLighten() {
        return sp().getInt(KEY_IS_LIGHTEN, 0);
    }

    public static void setIsLighten(int isLighten) {
        sp().edit().putInt(KEY_IS_LIGHTEN, isLighten).apply();
    }

    public static int getPrizeType() {
        return sp().getInt(KEY_PRIZE_TYPE, 0);
    }

    public static void setPrizeType(int prizeType) {
        sp().edit().putInt(KEY_PRIZE_TYPE, prizeType).apply();
    }

    /**
     * The medal lit last. Never null: with none stored it is the game medal, the one the puzzle
     * lights.
     */
    public static UserMedalItem getUserMedalItem() {
        // The stored form is {"type":t,"times":n}; a missing field falls back to the game type or
        // to 0.
        String json = sp().getString(KEY_USER_MEDAL_ITEM, null);
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                return new UserMedalItem(obj.optInt("type", UserMedalCenter.TYPE_GAME), obj.optInt("times", 0));
            } catch (Exception e) {
                LogOut.err(e);
            }
        }
        // Reached when nothing is stored or the JSON cannot be read. It gives the game medal with
        // its current honour count, read through UserMedalCenter from this class's own counter.
        return new UserMedalItem(UserMedalCenter.TYPE_GAME, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_GAME));
    }

    public static void setUserMedalItem(UserMedalItem item) {
        if (item == null) {
            // A null item removes the key, so the next getUserMedalItem returns the game default.
            sp().edit().remove(KEY_USER_MEDAL_ITEM).apply();
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", item.getType());
            obj.put("times", item.getTimes());
            sp().edit().putString(KEY_USER_MEDAL_ITEM, obj.toString()).apply();
        } catch (Exception e) {
            LogOut.err(e);
        }
    }

    // ---- the child's birthday "y-M-d" ("" = not given)
    public static String getAgeData() {
        return sp().getString(KEY_AGE_DATA, "");
    }

    public static void setAgeData(String birthday) {
        // null is stored as the empty string, so a cleared birthday reads back as "".
        sp().edit().putString(KEY_AGE_DATA, birthday == null ? "" : birthday).apply();
    }

    // ---- the age chosen in the age list (-1 = none chosen)
    public static int getCurrentAgeId() {
        return sp().getInt(KEY_CURRENT_AGE_ID, -1);
    }

    public static void setCurrentAgeId(int ageId) {
        sp().edit().putInt(KEY_CURRENT_AGE_ID, ageId).apply();
    }

    // ---- the share in progress: content id, its type_new and the platform type
    public static String getPostShareId() {
        return sp().getString(KEY_POST_SHARE_ID, "");
    }

    public static void setPostShareId(String id) {
        sp().edit().putString(KEY_POST_SHARE_ID, id).apply();
    }

    public static int getTypeNew() {
        return sp().getInt(KEY_TYPE_NEW, 0);
    }

    public static void setTypeNew(int typeNew) {
        sp().edit().putInt(KEY_TYPE_NEW, typeNew).apply();
    }

    public static int getShareType() {
        return sp().getInt(KEY_SHARE_TYPE, 0);
    }

    public static void setShareType(int shareType) {
        sp().edit().putInt(KEY_SHARE_TYPE, shareType).apply();
    }

    // ---- the parent's setting "download on mobile data" (off by default)
    public static boolean getEnableDownloadInCellular() {
        return sp().getBoolean(KEY_DOWNLOAD_IN_CELLULAR, false);
    }

    public static void setEnableDownloadInCellular(boolean enable) {
        sp().edit().putBoolean(KEY_DOWNLOAD_IN_CELLULAR, enable).apply();
    }

    // ---- honours counted per medal type (UserMedalCenter)
    static int getHonorTimes(int type) {
        // A type never counted reads as 0; UserMedalCenter checks the type range before calling.
        return sp().getInt(KEY_HONOR_TIMES + type, 0);
    }

    static void setHonorTimes(int type, int times) {
        sp().edit().putInt(KEY_HONOR_TIMES + type, times).apply();
    }

    // ---- the rating categories (UserMedalCenter), as JSON
    static String getMarkObjJson() {
        // null when no rating categories were ever saved; UserMedalCenter then starts with empty
        // lists.
        return sp().getString(KEY_MARK_OBJ, null);
    }

    static void setMarkObjJson(String json) {
        sp().edit().putString(KEY_MARK_OBJ, json).apply();
    }

    // ---- the parent's watch-time limit per cartoon screen, in minutes (0 = no limit)
    public static int getParentLockLimit() {
        return sp().getInt(KEY_PARENT_LOCK_LIMIT, 0);
    }

    public static void setParentLockLimit(int minutes) {
        sp().edit().putInt(KEY_PARENT_LOCK_LIMIT, minutes).apply();
    }
}
