/*
 * Reads and writes two ints in a private SharedPreferences file reached through the application
 * instance. Nothing is cached here, so each getter returns the value most recently stored.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.content.Context;
import android.content.SharedPreferences;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * Stored audio play settings.
 * Play mode: 0 loops the list, 1 repeats one chapter, 2 plays the list once.
 * Auto-sleep mode: 1 stops playback at the end of the current chapter (one-shot; MusicService
 * clears it when it acts), 0 is off.
 */
public class PlayModeStore {
    private static final String PREF_NAME = "audio_play_mode";
    private static final String KEY_PLAY_MODE = "play_mode";
    private static final String KEY_AUTO_SLEEP_MODE = "auto_sleep_mode";

    /**
     * The file is fetched on each call. Android returns one shared instance per name, so a value
     * written with apply() is seen by the next read at once.
     */
    private static SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getPlayMode() {
        // Returns 0, looping the list, when nothing has been stored.
        return getPreferences().getInt(KEY_PLAY_MODE, 0);
    }

    public static void setPlayMode(int playMode) {
        // apply() writes to disk in the background, but the new value is visible to getPlayMode
        // immediately.
        getPreferences().edit().putInt(KEY_PLAY_MODE, playMode).apply();
    }

    public static int getAutoSleepMode() {
        // Returns 0, off, when nothing has been stored.
        return getPreferences().getInt(KEY_AUTO_SLEEP_MODE, 0);
    }

    public static void setAutoSleepMode(int autoSleepMode) {
        getPreferences().edit().putInt(KEY_AUTO_SLEEP_MODE, autoSleepMode).apply();
    }
}
