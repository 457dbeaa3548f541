/*
 * Adapts ChapterDownloader's listener callback to a screen's onDownloadEvent, dropping the
 * selfChange flag. An exception thrown by the screen is logged and swallowed, so it never
 * propagates to whoever delivered the event.
 */
package cn.talbevan.childmind.main.controller.download;

import android.net.Uri;
import android.util.Log;

import cn.talbevan.childmind.download.services.DownloadServiceListener;

import java.lang.ref.WeakReference;

/**
 * Passes ChapterDownloader's events to a download screen, held weakly so that the listener never
 * keeps a closed screen alive. The screen itself ignores events once it no longer shows.
 */
class DownloadEventListener extends DownloadServiceListener {

    interface Target {
        void onDownloadEvent(Uri uri);
    }

    private final WeakReference<Target> targetRef;

    DownloadEventListener(Target target) {
        targetRef = new WeakReference<>(target);
    }

    @Override
    public void onDownloadEvent(boolean selfChange, Uri uri) {
        // Null once the screen has been collected; the event is dropped then.
        Target target = targetRef.get();
        if (target != null) {
            try {
                target.onDownloadEvent(uri);
            } catch (Exception e) {
                Log.e("DownloadEventListener", "download event: " + e);
            }
        }
    }
}
