/*
 * Compares timestamps by calendar day and decides whether playback may start. The decision uses
 * the parent's limit stored in SPF and the time counted by DataCenter. Both methods are static and
 * keep no state of their own.
 */
package cn.talbevan.utils;

import java.util.Calendar;

import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.data.SPF;

/**
 * Date helpers and the parent's watch-time check.
 */
public class DateUtils {

    /**
     * True when both times fall on the same calendar day in the device's time zone. A time of 0
     * (never) is on no day that matters here, so it never matches a real time.
     */
    public static boolean isSameDay(long time1, long time2) {
        if (time1 <= 0 || time2 <= 0) return false;
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Day of year repeats every year, so the year is compared too: 1 January of two different
        // years gives day 1 both times.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whether watching may go on: true while no limit is set (SPF.getParentLockLimit() is 0) or
     * while the watch time counted by DataCenter since the screen opened is below the limit. A
     * check starts the count again if it was paused, because it is made when playback starts.
     */
    public static boolean canPlay() {
        int limitMinutes = SPF.getParentLockLimit();
        if (limitMinutes <= 0) {
            return true;
        }
        DataCenter center = DataCenter.getInstance();
        center.resumeParentLockTime();
        // Minutes become milliseconds in long arithmetic, so a 30 minute limit is 1,800,000 ms,
        // and large limits cannot overflow int.
        return center.getParentLockUsedTime() < limitMinutes * 60L * 1000L;
    }
}
