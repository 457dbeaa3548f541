/*
 * Process-wide state lives here and is reached through the static getInstance(). It holds the list
 * of live activities, ordered by when each was last in front, together with the cold-start time
 * and the audio-screen flag, all kept by one set of lifecycle callbacks. onCreate sets the
 * instance before starting the other managers, then hooks up the callbacks and the system
 * receiver. The receiver turns two system broadcasts into app notifications, so ChapterDownloader
 * and others observe NotificationCenter instead of registering receivers of their own.
 */
package cn.talbevan.childmind.base.controller;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import cn.talbevan.childmind.main.controller.audioDetail.AudioActivity;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.data.FilePathManager;
import cn.talbevan.childmind.model.info.DeviceInfo;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.utils.LogOut;

/**
 * The application (named in the manifest). At start it reads the device, prepares the download
 * folder and the data center, keeps the stack of live activities, and forwards the connectivity
 * and phone-state broadcasts to NotificationCenter under their action names
 * ("android.net.conn.CONNECTIVITY_CHANGE" and TelephonyManager.ACTION_PHONE_STATE_CHANGED), with the
 * broadcast Intent as the notification's object.
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate; null before the application's onCreate has run.
     */
    private static BaseApplication instance;

    /**
     * When the first screen of this process came up (ms); 0 until then. HomePageActivity shows the
     * splash only while it is 0, i.e. on a cold start.
     */
    public long launchTime = 0;

    /** True while the audio screen is in front. */
    public boolean musicForeground = false;

    /**
     * The last element is the activity most recently resumed. It has its own lock because
     * registerActivity and getTopActivity are public.
     */
    private final ArrayList<Activity> activityStack = new ArrayList<Activity>();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls so that anything they run can already use getInstance().
        instance = this;

        DeviceInfo.init(this);
        FilePathManager.init(this);
        DataCenter.getInstance().init();

        // Registered in the application's onCreate, so the creation of every activity is seen,
        // starting with the first screen.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        registerSystemReceiver();
    }

    /**
     * Puts the activity on the stack (once). Every activity is put there when it is created; the
     * explicit call is kept for the screens that make it.
     */
    public void registerActivity(Activity activity) {
        if (activity == null) return;
        synchronized (activityStack) {
            // The contains check turns the explicit call into a no-op when onActivityCreated has
            // already added the activity.
            if (!activityStack.contains(activity)) {
                activityStack.add(activity);
            }
        }
    }

    public void unregisterActivity(Activity activity) {
        synchronized (activityStack) {
            activityStack.remove(activity);
        }
    }

    /**
     * The activity most recently in front that is still alive, or null.
     */
    public Activity getTopActivity() {
        synchronized (activityStack) {
            // Walks from the newest end and skips activities that are finishing but not yet
            // destroyed; for example, [Home, Audio(finishing)] gives Home.
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    public void setAudioMode(int mode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // getSystemService may return null; exceptions from setMode are logged and dropped.
        if (audioManager != null) {
            try {
                audioManager.setMode(mode);
            } catch (Exception e) {
                LogOut.err(e);
            }
        }
    }

    /**
     * Music has started: the audio goes out in normal mode, and the volume keys of the screen in
     * front set the music volume.
     */
    public void onPlaybackStarted() {
        setAudioMode(AudioManager.MODE_NORMAL);
        // Null when no live activity is known; the streams then stay as each screen set them.
        Activity top = getTopActivity();
        if (top != null) {
            top.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    private void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(systemReceiver, filter);
    }

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity state held at registration is not a change.
            if (isInitialStickyBroadcast() || intent == null || intent.getAction() == null) {
                return;
            }
            // The action name is the notification key, so observers register with the same strings
            // the filter uses.
            NotificationCenter.notifyObserver(intent.getAction(), intent);
        }
    };

    private final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            registerActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Set after the first screen's onCreate has run, so it saw 0 (a cold start).
            if (launchTime == 0) {
                launchTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The activity in front goes to the top of the stack.
            synchronized (activityStack) {
                // Remove-then-add moves an activity already listed to the end; one that is not
                // listed yet is added.
                activityStack.remove(activity);
                activityStack.add(activity);
            }
            // instanceof also matches subclasses of AudioActivity.
            if (activity instanceof AudioActivity) {
                musicForeground = true;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof AudioActivity) {
                musicForeground = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing on destroy keeps dead activities out of the list; between finish and
            // destroy, getTopActivity filters them instead.
            unregisterActivity(activity);
        }
    };
}
