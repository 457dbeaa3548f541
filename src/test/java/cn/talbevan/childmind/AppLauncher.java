package cn.talbevan.childmind;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part when the app is run here (README: start): Robolectric plays the device.
 * Gives the MediaPlayer media info, starts the manifest's launcher activity, lets its work run,
 * then follows the steps of -Dapp.steps (comma separated: click:TEXT, clickid:ID_NAME, wait:MS, back),
 * printing the texts on screen and writing target/screen-N.png after each. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private int shot;
    private Activity current;

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        current = Robolectric.buildActivity(cls, launch).setup().get();
        Activity first = current;
        run(3000);
        report();
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(",")) {
            if (step.trim().isEmpty()) continue;
            Activity top = topActivity();
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("click:")) {
                View v = findByText(top.getWindow().getDecorView(), arg);
                System.out.println("> click \"" + arg + "\"" + (v == null ? " (not on screen)" : ""));
                if (v != null) clickable(v).performClick();
            } else if (step.startsWith("clickid:")) {
                int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
                View v = top.findViewById(id);
                System.out.println("> click #" + arg + (v == null ? " (not on screen)" : ""));
                if (v != null) v.performClick();
            } else if (step.startsWith("wait:")) {
                run(Long.parseLong(arg));
                continue;
            } else if (step.equals("back")) {
                System.out.println("> back");
                top.onBackPressed();
                if (top.isFinishing() && top != first) current = first;
            }
            run(1500);
            report();
        }
    }

    /** Lets background work (network, files) and the main looper's clock run for ms. */
    private void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The activity on top: follows the activities the current one started. */
    private Activity topActivity() {
        Intent next;
        while ((next = Shadows.shadowOf(current).getNextStartedActivity()) != null && next.getComponent() != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                System.out.println("> opened " + cls.getSimpleName());
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (Exception e) {
                System.out.println("> could not open " + next + ": " + e);
                break;
            }
        }
        return current;
    }

    private View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View clickable(View v) {
        View c = v;
        while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        return c != null && c.isClickable() ? c : v;
    }

    private void report() throws Exception {
        View root = topActivity().getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("[screen " + shot + ": " + current.getClass().getSimpleName() + "]" + sb);
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream fo = new FileOutputStream(new File("target/screen-" + (shot++) + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }

    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }
}
