/*
 * Keeps app-wide state. The age and the system object live in static fields shared by every
 * caller, while the watch-time counter lives on the instance from getInstance. The age resolves
 * lazily from stored preferences, and the system object is replaced when refreshSystemObj's answer
 * arrives. The watch-time methods form a stopwatch: cleanParentLockTime starts it, pause and
 * resume stop and restart it, and getParentLockUsedTime reads it at any point.
 */
package cn.talbevan.childmind.model.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import cn.talbevan.childmind.main.controller.Popup.FilterPopup;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.JsonObj.System.SystemObj;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.json.JSONBean;

/**
 * App-wide state: the current age, the system object (version info from the server) and the
 * parent's watch-time count.
 */
public class DataCenter {

    /** Posted when a new system object has arrived. */
    public static final String NOTIF_UPDATE_SYSTEMOBJ = "Key_UPDATE_SYSTEMOBJ";

    private static DataCenter instance;

    /**
     * Cache of the chosen age. Only an age found by its stored id, or one passed to
     * setCurrentAgeObj, is kept here.
     */
    private static AgeObj currentAgeObj;
    private static SystemObj systemObj;

    /** Watch time counted since the cartoon screen opened (ms), and since when it runs (0 = paused). */
    private long parentLockUsed = 0;
    /**
     * Start of the running stretch. 0 marks the count as paused, so any other value means it is
     * running.
     */
    private long parentLockStart = 0;

    public static synchronized DataCenter getInstance() {
        if (instance == null) {
            instance = new DataCenter();
        }
        return instance;
    }

    /**
     * At start: asks the server for the system object.
     */
    public void init() {
        refreshSystemObj();
    }

    // ---------------------------------------------------------------- age

    /**
     * The age the lists are for; never null. In order: the age chosen in the age list (stored), the
     * age of the birthday given in the guide, else "全部" (ageID 0: none chosen yet).
     */
    public static AgeObj getCurrentAgeObj() {
        if (currentAgeObj != null) {
            return currentAgeObj;
        }
        ArrayList<AgeObj> ages = FilterPopup.getAges();
        int storedId = SPF.getCurrentAgeId();
        // A negative stored id means no age was chosen. An id with no matching age also falls
        // through to the birthday.
        if (storedId >= 0) {
            for (AgeObj age : ages) {
                if (age.ageID == storedId) {
                    currentAgeObj = age;
                    return age;
                }
            }
        }
        String birthday = SPF.getAgeData();
        if (!StringUtils.isEmpty(birthday)) {
            try {
                // M and d accept one or two digits, so months and days need no leading zero.
                Date date = new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(birthday);
                // Not kept: a birthday given later must show on the next call.
                return FilterPopup.getAgeForBirthday(date);
            } catch (Exception e) {
                // An unparseable birthday is logged, and the method goes on to the all-ages entry.
                LogOut.err(e);
            }
        }
        for (AgeObj age : ages) {
            if (age.ageID == 0) {
                return age;
            }
        }
        // Built only when the age list has no entry with ageID 0, so the method never returns
        // null.
        AgeObj none = new AgeObj();
        none.ageID = 0;
        none.ageName = "全部";
        return none;
    }

    /**
     * Makes the age current and stores it.
     */
    public static void setCurrentAgeObj(AgeObj ageObj) {
        // A null age is ignored, leaving both the cached and the stored age unchanged.
        if (ageObj == null) return;
        currentAgeObj = ageObj;
        SPF.setCurrentAgeId(ageObj.ageID);
    }

    // ---------------------------------------------------------------- system object

    /**
     * The last system object from the server; never null (an empty one, with no new version, until
     * the answer has come).
     */
    public static SystemObj getSystemObj() {
        if (systemObj == null) {
            // The empty object has a null version, so hasNewVersion returns false for it.
            systemObj = new SystemObj();
        }
        return systemObj;
    }

    /**
     * Asks the server for the system object; when it comes, it replaces the current one and
     * "Key_UPDATE_SYSTEMOBJ" is posted.
     */
    public void refreshSystemObj() {
        ContentHttpHelper.requestGet(URLCenter.getSystemObj(), new HttpUnit(), new JsonBeanHttpResponseHandler(SystemObj.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String errorMsg) {
                // The instanceof test also rejects a null bean, so a failed request keeps the
                // previous object and posts nothing.
                if (bean instanceof SystemObj) {
                    systemObj = (SystemObj) bean;
                    NotificationCenter.notifyObserver(NOTIF_UPDATE_SYSTEMOBJ);
                } else {
                    LogOut.err("system object not loaded: " + errorMsg);
                }
            }
        });
    }

    // ---------------------------------------------------------------- parent's watch time

    /**
     * A cartoon screen opened: the count starts again from 0, running.
     */
    public void cleanParentLockTime() {
        parentLockUsed = 0;
        // Start is set to now, so the count is running at once and a resume does nothing until the
        // next pause.
        parentLockStart = System.currentTimeMillis();
    }

    /**
     * Playback stopped (screen paused): the time so far is kept and the count stops.
     */
    public void pauseParentLockTime() {
        if (parentLockStart > 0) {
            // For example, started at 1000 ms and paused at 6000 ms adds 5000 to the used time.
            parentLockUsed += System.currentTimeMillis() - parentLockStart;
            parentLockStart = 0;
        }
    }

    /**
     * Playback goes on: the count runs again (no change while it runs).
     */
    public void resumeParentLockTime() {
        // Only a paused count restarts; resetting the start while running would drop the time
        // since the last start.
        if (parentLockStart == 0) {
            parentLockStart = System.currentTimeMillis();
        }
    }

    /**
     * Watch time counted since the screen opened, in ms.
     */
    public long getParentLockUsedTime() {
        long used = parentLockUsed;
        if (parentLockStart > 0) {
            // Adds the running stretch without stopping the count: used 5000, started at 8000 and
            // read at 10000 gives 7000.
            used += System.currentTimeMillis() - parentLockStart;
        }
        return used;
    }
}
