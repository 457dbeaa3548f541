/*
 * Holds build-time constants and turns them into yes/no checks; with CHANNEL set to official,
 * isBaiduChannel is false and the APM switch stays off.
 */
package cn.talbevan.childmind.model.info;

/**
 * What this build is: its distribution channel and the optional SDKs it turns on.
 */
public class BuildInfo {
    /** Distribution channel of this build. */
    public static final String CHANNEL = "official";

    /** The Tingyun APM agent needs a real licence key; this build has none, so it stays off. */
    private static final boolean ENABLE_TINGYUN = false;

    public static boolean isEnableTingYun() {
        return ENABLE_TINGYUN;
    }

    /**
     * The Baidu store build checks for updates through Baidu's SDK instead of the system object.
     */
    public static boolean isBaiduChannel() {
        // Compared ignoring case, with the literal first, so no null check is needed.
        return "baidu".equalsIgnoreCase(CHANNEL);
    }
}
