/*
 * Holds the server's version info and compares it with the installed app. hasNewVersion reads
 * versionName from the package manager and passes both strings to compareVersions, which compares
 * them part by part as numbers.
 */
package cn.talbevan.childmind.model.JsonObj.System;

import android.content.Context;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.utils.json.JSONBean;

/**
 * What the server says of the app: the latest version, its description and download address
 * (donwloadURL, sic), and whether the update is forced (forceUpdate != 0).
 */
public class SystemObj extends JSONBean {
    public String version;
    public String description;
    public String donwloadURL;
    public int forceUpdate;

    /**
     * True when version is newer than the installed versionName (compared number by number,
     * "1.10.0" > "1.9.2").
     */
    public boolean hasNewVersion() {
        // A missing or blank server version never counts as newer.
        if (version == null || version.trim().length() == 0) {
            return false;
        }
        String current = null;
        try {
            Context context = BaseApplication.getInstance();
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // unknown: any version counts as newer than none
        }
        return compareVersions(version, current) > 0;
    }

    static int compareVersions(String a, String b) {
        // Splits on every run of non-digits, so "1.10.0" becomes 1, 10, 0. A null string gives no
        // parts and so compares as 0.
        String[] pa = a == null ? new String[0] : a.trim().split("[^0-9]+");
        String[] pb = b == null ? new String[0] : b.trim().split("[^0-9]+");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            long va = i < pa.length ? parse(pa[i]) : 0;
            long vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            // An empty part (which a leading non-digit produces) and a number too large for long
            // both give 0.
            return s.length() == 0 ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
