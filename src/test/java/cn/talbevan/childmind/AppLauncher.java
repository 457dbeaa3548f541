package cn.talbevan.childmind;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host's part when the app is run here (README: start); Robolectric plays the device.
 * It gives the MediaPlayer media info, a Wi-Fi network, runs the manifest's services when they are
 * bound or started, starts the manifest's launcher activity, lets its work run, then follows the
 * steps of -Dapp.steps (comma separated: click:TEXT, clickid:ID_NAME, tap:X:Y, drag:X1:Y1:X2:Y2, net:wifi|mobile|none, wait:MS, back),
 * printing the texts on screen and writing target/screen-N.png after each. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppLauncher {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    private int shot;

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        network("wifi");
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Service s = (Service) Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            services.put(info.name, s);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), s.onBind(null));
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        open(launch);
        run(6000);
        report();
        for (String step : System.getProperty("app.steps", "").split(",")) {
            if (step.trim().isEmpty()) continue;
            View root = screen();
            String arg = step.substring(step.indexOf(':') + 1);
            System.out.println("> " + step);
            View v = null;
            if (step.startsWith("click:")) {
                v = findByText(root, arg);
                if (v != null) click(v);
            } else if (step.startsWith("clickid:")) {
                v = root.findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                if (v != null) v.performClick();
            } else if (step.startsWith("tap:") || step.startsWith("drag:")) {
                String[] p = arg.split(":");
                float x0 = Float.parseFloat(p[0]), y0 = Float.parseFloat(p[1]);
                float x1 = p.length > 3 ? Float.parseFloat(p[2]) : x0, y1 = p.length > 3 ? Float.parseFloat(p[3]) : y0;
                long t = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
                for (int i = 1; i <= 10 && p.length > 3; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                }
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
                v = root;
            } else if (step.startsWith("net:")) {
                network(arg);
                v = root;
            } else if (step.startsWith("wait:")) {
                run(Long.parseLong(arg));
                continue;
            } else if (step.equals("back")) {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) d.onBackPressed();
                else stack.peek().onBackPressed();
                v = root;
            }
            if (v == null) System.out.println("  (not on screen)");
            run(1500);
            report();
        }
    }

    /** The device's network: wifi, mobile or none; the system tells the app as it would. */
    private void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void open(Intent intent) throws Exception {
        System.out.println("> opened " + intent.getComponent().getShortClassName());
        orient(intent.getComponent());
        stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
    }

    /** Lets background work (network, files) and the main looper's clock run for ms, as the device would. */
    private void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
                Service s = started.getComponent() == null ? null : services.get(started.getComponent().getClassName());
                if (s != null) s.onStartCommand(started, 0, 1);
            }
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                stack.pop();
                orient(stack.peek().getComponentName());
            }
            Intent next = Shadows.shadowOf(stack.peek()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            }
        }
    }

    /** Turns the device as the manifest asks for the activity (landscape or not). */
    private void orient(ComponentName activity) throws Exception {
        int o = app.getPackageManager().getActivityInfo(activity, 0).screenOrientation;
        boolean land = o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "w640dp-h360dp-land-hdpi" : "w360dp-h640dp-port-hdpi");
    }

    /** The window on top: a showing dialog, else the top activity. */
    private View screen() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : stack.peek().getWindow().getDecorView();
    }

    private View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks as a finger would: the nearest clickable view, or the list row that holds it. */
    private void click(View v) {
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    private void report() throws Exception {
        View activityRoot = stack.peek().getWindow().getDecorView();
        View root = screen();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("[screen " + shot + ": " + stack.peek().getClass().getSimpleName()
                + (root != activityRoot ? " + dialog" : "") + "]" + sb);
        Bitmap bm = Bitmap.createBitmap(Math.max(1, activityRoot.getWidth()), Math.max(1, activityRoot.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        activityRoot.draw(canvas);
        if (root != activityRoot) {
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((bm.getWidth() - root.getWidth()) / 2f, (bm.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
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
