/*
 * Reads the frames of an XML animation list once, then steps through them on a handler bound to
 * the main looper. Each step sets one drawable on the ImageView and posts itself again after that
 * frame's duration. A parse error keeps whatever frames were read before it.
 */
package cn.talbevan.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an &lt;animation-list&gt; drawable on an ImageView frame by frame, loading each frame only
 * when it is shown, and runs a callback when it starts and when the last frame has been shown.
 */
public class MyAnimationDrawable {
    /**
     * Namespace of the android: attributes read from each item.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Milliseconds used when an item gives no duration.
     */
    private static final int DEFAULT_DURATION = 100;

    /**
     * One item: the drawable resource id and how long it stays, in milliseconds.
     */
    private static class Frame {
        int drawableRes;
        int duration;
    }

    /**
     * onStart runs at once on the calling thread, before any frame is shown, while onComplete is
     * always posted to the main thread.
     */
    public static void animateRawManuallyFromXML(int resourceId, final ImageView imageView,
                                                 final Runnable onStart, final Runnable onComplete) {
        final List<Frame> frames = readFrames(imageView.getResources(), resourceId);
        // The main looper is used so the ImageView is changed on the UI thread whichever thread
        // calls in.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (onStart != null)
            onStart.run();
        // With no usable frames, onComplete is still posted, so a caller waiting for the end is
        // not left hanging.
        if (frames.isEmpty()) {
            if (onComplete != null)
                handler.post(onComplete);
            return;
        }
        handler.post(new Runnable() {
            // The position lives in this one runnable, which is posted again and again, so each
            // call keeps its own count.
            int index = 0;

            @Override
            public void run() {
                // This branch runs only after the last frame's delay has passed: three frames of
                // 100 ms reach onComplete about 300 ms after the first one.
                if (index >= frames.size()) {
                    if (onComplete != null)
                        onComplete.run();
                    return;
                }
                Frame frame = frames.get(index++);
                imageView.setImageResource(frame.drawableRes);
                handler.postDelayed(this, frame.duration);
            }
        });
    }

    private static List<Frame> readFrames(Resources resources, int resourceId) {
        List<Frame> frames = new ArrayList<Frame>();
        XmlResourceParser parser = null;
        try {
            parser = resources.getXml(resourceId);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Frame frame = new Frame();
                    frame.drawableRes = parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                    frame.duration = parser.getAttributeIntValue(ANDROID_NS, "duration", DEFAULT_DURATION);
                    // An item with no drawable attribute reads as 0 and is skipped.
                    if (frame.drawableRes != 0)
                        frames.add(frame);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            LogOut.err(e);
        } finally {
            // The parser is closed on success and on error alike.
            if (parser != null)
                parser.close();
        }
        return frames;
    }
}
