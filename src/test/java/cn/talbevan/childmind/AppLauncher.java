/*
 * Runs the app inside one Robolectric test. start() finds the launcher activity and opens it, then
 * loops over the steps: screen() picks the top window, the step acts on it, run() lets time pass
 * and report() prints and saves the result. A stack of ActivityControllers stands in for the back
 * stack: open() pushes onto it, and run() removes finished screens while it moves the main looper
 * forward by the wall-clock time that passed. The land and shade flags carry the device's
 * orientation and whether the shade covers the app from one step to the next. shot and toasts
 * count what has already been saved and printed.
 */
package cn.talbevan.childmind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The host's part when the app is run here (README: start); Robolectric plays the device.
 * It gives the MediaPlayer media info, a Wi-Fi network, creates the manifest's services when they are
 * first started or bound, starts the manifest's launcher activity and runs each screen's lifecycle
 * as the device would (the one below is paused and stopped, and restarted when the top finishes),
 * lets its work run at the pace of real time, turns the device as the top screen asks, then follows
 * the steps of -Dapp.steps (comma separated: click:TEXT, clickid:ID_NAME, tap:X:Y, drag:X1:Y1:X2:Y2,
 * net:wifi|mobile|none, wait:MS, back, alarm, notifications), printing the texts of the window on
 * top, the toasts shown, and writing target/screen-N.png after each. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = AppLauncher.DeviceServices.class)
public class AppLauncher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque (peek and push) is the screen in front. report() and screen() assume
     * the stack is not empty, and run() stops as soon as it is.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * shot numbers the next screen-N.png; toasts is how many shown toasts have been printed, so
     * each one prints only once.
     */
    private int shot, toasts;
    private boolean land, shade;

    @Test
    public void start() throws Exception {
        // Every data source the MediaPlayer opens reports a duration of 4000 ms and a preparation
        // delay of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        network("wifi");
        // The clock: frames don't move it on (only real time does), and the system's time is the wall clock's, as the app's is.
        ShadowChoreographer.setPaused(true);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first activity in this package that answers MAIN/LAUNCHER is launched; if there is
        // none, get(0) throws and the run stops.
        launch.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        open(launch);
        // Six seconds of real time for the first screen's startup work before the first report.
        run(6000);
        report();
        // Without -Dapp.steps the split gives one empty string, which is skipped, so only the
        // first screen is reported.
        for (String step : System.getProperty("app.steps", "").split(",")) {
            if (step.trim().isEmpty()) continue;
            // The target window is chosen again before each step, because the previous step may
            // have opened or closed a dialog, popup or screen.
            View root = screen();
            // arg is everything after the first colon. In a step with no colon indexOf gives -1,
            // so arg is the whole step, for example back.
            String arg = step.substring(step.indexOf(':') + 1);
            System.out.println("> " + step);
            View v = null;
            if (step.startsWith("click:")) {
                // An exact text match, searched from the topmost child down; a view counts only if
                // part of it is on screen.
                v = find(root, x -> x instanceof TextView && arg.contentEquals(((TextView) x).getText()));
                if (v != null) click(v);
            } else if (step.startsWith("clickid:")) {
                // getIdentifier gives 0 for a name that is not among the app's resources.
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                v = root.findViewById(id);
                // findViewById returns the first match in tree order, which may not be on screen,
                // for example on a page scrolled away; in that case the visible match, topmost
                // first, is used instead.
                if (v != null && !v.getGlobalVisibleRect(new Rect())) v = find(root, x -> x.getId() == id);
                // performClick goes straight to this view, unlike click:, which climbs to a
                // clickable ancestor or a list row.
                if (v != null) v.performClick();
            } else if (step.startsWith("tap:") || step.startsWith("drag:")) {
                String[] p = arg.split(":");
                // Step coordinates are screen pixels, and subtracting the window's origin makes
                // them relative to its root. Example: tap:180:320 on a dialog at (40, 200) lands
                // at (140, 120) inside the dialog.
                int[] at = origin(root);
                float x0 = Float.parseFloat(p[0]) - at[0], y0 = Float.parseFloat(p[1]) - at[1];
                // A tap gives two numbers, so its end point is its start point; a drag gives four.
                float x1 = p.length > 3 ? Float.parseFloat(p[2]) - at[0] : x0, y1 = p.length > 3 ? Float.parseFloat(p[3]) - at[1] : y0;
                long t = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
                // Only a drag sends moves: ten of them 20 ms apart, each followed by 20 ms of
                // main-looper time, so scrolling sees a moving finger. Example: drag:0:100:0:300
                // moves 20 px down at each step.
                for (int i = 1; i <= 10 && p.length > 3; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                }
                // ACTION_UP is stamped 250 ms after the down and sent at the end point.
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
                // v is set to the root so that a touch at an empty spot is still not reported as
                // off screen.
                v = root;
            } else if (step.startsWith("net:")) {
                network(arg);
                v = root;
            } else if (step.startsWith("wait:")) {
                // A wait does nothing by itself; its time is handed to run() below.
                v = root;
            } else if (step.equals("back")) {
                // The back key as the device sends it, down and up through the window on top; on the shade it closes the shade.
                long t = SystemClock.uptimeMillis();
                if (!shade) {
                    root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                    root.dispatchKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                }
                shade = false;
                v = root;
            } else if (step.equals("alarm")) {
                ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                // Only the earliest scheduled alarm fires. With none, v stays null and the step
                // prints as not on screen.
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next != null) {
                    System.out.println("  (the alarm set for " + new java.util.Date(next.triggerAtTime) + " goes off)");
                    alarms.fireAlarm(next);
                    v = root;
                }
            } else if (step.equals("notifications")) {
                // This only sets the flag; screen() builds the shade's view afresh each time it is
                // asked.
                shade = true;
                v = root;
            }
            if (v == null) System.out.println("  (not on screen)");
            // wait:MS gives MS milliseconds and every other step gives 1500 ms; a wait that is not
            // a number makes parseLong throw.
            run(step.startsWith("wait:") ? Long.parseLong(arg) : 1500);
            // An empty stack means the last screen finished during run().
            if (stack.isEmpty()) {
                System.out.println("[app closed]");
                return;
            }
            report();
        }
    }

    /** The device's side of services: a manifest's service is created when the app first starts or binds it. */
    @Implements(Instrumentation.class)
    public static class DeviceServices extends ShadowInstrumentation {
        /**
         * Created services keyed by class name; each is made once and kept for the rest of the
         * run.
         */
        private final Map<String, Service> running = new HashMap<>();

        private Service service(Intent intent) {
            // An intent that matches no service in the manifest resolves to null, and then nothing
            // is created, started or bound.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info == null) return null;
            String name = info.serviceInfo.name;
            // Shadow.newInstanceOf builds the class by name, and ServiceController runs onCreate
            // before the service is stored.
            if (!running.containsKey(name)) running.put(name, ServiceController.of((Service) Shadow.newInstanceOf(name), intent).create().get());
            return running.get(name);
        }

        @Override
        protected ComponentName startService(Intent intent) {
            Service s = service(intent);
            // onStartCommand is posted to the main looper rather than called inline, so it runs on
            // a later idle, after startService has returned; startId is always 1.
            if (s != null) new Handler(Looper.getMainLooper()).post(() -> s.onStartCommand(intent, 0, 1));
            return super.startService(intent);
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Service s = service(intent);
            // Registers the service's onBind result for this intent, so the parent's bindService
            // hands that binder to the connection.
            if (s != null) Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(s, s.getClass()), s.onBind(intent));
            return super.bindService(intent, connection, flags);
        }
    }

    /** The device's network: wifi, mobile or none; the system tells the app as it would. */
    private void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // none clears the active network; any kind other than wifi or none counts as mobile.
        Shadows.shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The CONNECTIVITY_ACTION broadcast tells receivers registered for it that the network
        // changed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts a screen over the top one, which is paused, then stopped once the new one shows. */
    private void open(Intent intent) throws Exception {
        System.out.println("> opened " + intent.getComponent().getShortClassName());
        ActivityController<? extends Activity> below = stack.peek();
        // The order follows the device: the old top pauses, setup() creates, starts and resumes
        // the new one, and then the old one stops.
        if (below != null) below.pause();
        // Class.forName loads the activity named in the intent, and asSubclass throws if that
        // class is not an Activity.
        stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        // Orientation is settled before setup, so the new screen is created in its own
        // configuration and gets no change event.
        orient(stack.peek(), false);
        stack.peek().setup();
        if (below != null) below.stop();
    }

    /** Lets background work (network, files) and the main looper's clock run for ms, at the pace of real time. */
    private void run(long ms) throws Exception {
        // Each pass advances the main looper by the wall-clock time since the previous pass and
        // then sleeps 20 ms, so looper time keeps pace with real time. The loop ends after ms or
        // as soon as no screen is left.
        for (long start = System.currentTimeMillis(), last = start, now; (now = System.currentTimeMillis()) - start < ms && !stack.isEmpty(); last = now) {
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            Intent next;
            // Started activities are drained in order; those without a component or from another
            // package are dropped.
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) open(next);
            }
            // Finished screens go; when it was the top one, the one below restarts, as it shows again.
            ActivityController<? extends Activity> top = stack.peek();
            // A finishing top screen is paused before anything below it resumes, keeping the
            // device's order.
            if (top.get().isFinishing()) top.pause();
            List<ActivityController<? extends Activity>> gone = new ArrayList<>();
            // gone.add always returns true, so the predicate removes exactly the finishing screens
            // and records them.
            stack.removeIf(c -> c.get().isFinishing() && gone.add(c));
            if (gone.contains(top) && !stack.isEmpty()) {
                // The screen below is oriented before it restarts, so it comes back in the
                // configuration it asks for.
                orient(stack.peek(), false);
                stack.peek().restart().resume().topActivityResumed(true);
                ((ShadowViewRootImpl) Shadow.extract(stack.peek().get().getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
            }
            // Only the former top was resumed, so only it is stopped before it is destroyed;
            // finished screens further down were stopped when they were covered.
            for (ActivityController<? extends Activity> c : gone) (c == top ? c.stop() : c).destroy();
            // A shown screen that has since asked for another orientation is turned and told
            // through configurationChange.
            if (!stack.isEmpty()) orient(stack.peek(), true);
            Thread.sleep(20);
        }
    }

    /** Turns the device as the screen asks (its requested orientation, else the manifest's); a shown screen is told. */
    private void orient(ActivityController<? extends Activity> screen, boolean shown) throws Exception {
        // The requested orientation comes first; UNSPECIFIED falls back to the manifest entry for
        // the screen's component.
        int o = screen.get().getRequestedOrientation();
        if (o == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) o = app.getPackageManager().getActivityInfo(screen.getIntent().getComponent(), 0).screenOrientation;
        // Anything that is not fixed landscape, including portrait, sensor or unspecified, means
        // portrait; nothing happens when the device is already turned that way.
        if (ActivityInfo.isFixedOrientationLandscape(o) == land) return;
        land = !land;
        System.out.println("  (the device turns to " + (land ? "landscape" : "portrait") + ")");
        // Swaps width and height: 360x640 dp in portrait and 640x360 dp in landscape, both at
        // hdpi.
        RuntimeEnvironment.setQualifiers(land ? "w640dp-h360dp-land-hdpi" : "w360dp-h640dp-port-hdpi");
        // Only a screen already showing gets configurationChange; a screen not yet created or
        // restarted simply starts in the new qualifiers.
        if (shown) screen.configurationChange();
    }

    /** The window on top: the notification shade, a showing popup or dialog, else the top screen. */
    private View screen() {
        if (shade) return shade();
        // Popups are checked before dialogs, so a showing popup wins over a showing dialog.
        PopupWindow p = Shadows.shadowOf(app).getLatestPopupWindow();
        if (p != null && p.isShowing()) return p.getContentView().getRootView();
        Dialog d = ShadowDialog.getLatestDialog();
        Activity top = stack.peek().get();
        // A dialog counts only while it is showing and owned by the top screen or by no activity;
        // otherwise the top screen's decor view is the window.
        return d != null && d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top) ? d.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    /** Where a window sits on the screen: a dialog centred, a popup at its place. */
    private int[] origin(View root) {
        View screen = stack.peek().get().getWindow().getDecorView();
        // The screen itself, or a root without window params such as the shade's list, sits at (0,
        // 0).
        if (root == screen || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) return new int[2];
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        // Example at hdpi: a 300x200 px window centred on a 540x960 px screen sits at (120, 380).
        if (lp.gravity == Gravity.CENTER) return new int[] {(screen.getWidth() - root.getWidth()) / 2, (screen.getHeight() - root.getHeight()) / 2};
        // Any other gravity uses lp.x and lp.y directly as the offset.
        return new int[] {lp.x, lp.y};
    }

    /**
     * The notification shade: each notification on display as the device draws it, its buttons sending their
     * PendingIntents; a tap on a notification sends its content intent and closes the shade. It stays over
     * the app for the steps after `notifications` until then or `back`.
     */
    private View shade() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LinearLayout list = new LinearLayout(app);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // One row for each active notification, in the order the manager returns them.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // recoverBuilder rebuilds the notification's standard content view, and apply inflates
            // it into the list with its buttons' PendingIntents routed to send.
            View row = Notification.Builder.recoverBuilder(app, n).createContentView().apply(app, list, (view, pi, response) -> send(pi));
            row.setOnClickListener(view -> {
                shade = false;
                // A notification with the auto-cancel flag is removed on tap, before its content
                // intent is sent.
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
                send(n.contentIntent);
            });
            list.addView(row);
        }
        View screen = stack.peek().get().getWindow().getDecorView();
        // Full screen width with height at most the screen's, so the list takes only the height
        // its rows need.
        list.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
        // Laid out at (0, 0) by hand because the list is in no window; origin() then places it at
        // the top left.
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list;
    }

    /**
     * Always returns true, the handled result that the button handler in shade() passes back to
     * apply. A null intent is skipped, and a cancelled one is printed.
     */
    private static boolean send(PendingIntent intent) {
        try {
            if (intent != null) intent.send();
        } catch (PendingIntent.CanceledException e) {
            System.out.println("  (" + e + ")");
        }
        return true;
    }

    /** The view that matches and shows on screen (not hidden, nor on a page scrolled away), the topmost first. */
    private View find(View v, Predicate<View> match) {
        // A view that is not VISIBLE rules out its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // getGlobalVisibleRect is false for a view clipped out entirely, such as one scrolled off
        // or on another page. A matching parent is tested before its children.
        if (match.test(v) && v.getGlobalVisibleRect(new Rect())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched last to first, because later children draw over earlier ones,
            // so the topmost match is found first.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks as a finger would: the nearest clickable view, or the list row that holds it. */
    private void click(View v) {
        // Climbs from the matched view toward the root and stops below the view root.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
            // A view that is a direct child of an AdapterView gets the list's item click, with its
            // adapter position and id, as a tap on the row would.
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // With no clickable ancestor and no list, the matched view itself is clicked.
        v.performClick();
    }

    private void report() throws Exception {
        View activityRoot = stack.peek().get().getWindow().getDecorView();
        View root = screen();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        // The label names the top window: + notifications for the shade, + popup when the window's
        // class name starts with Popup, otherwise + dialog.
        System.out.println("[screen " + shot + ": " + stack.peek().get().getClass().getSimpleName()
                + (shade ? " + notifications" : root == activityRoot ? "" : root.getClass().getSimpleName().startsWith("Popup") ? " + popup" : " + dialog") + "]" + sb);
        List<Toast> shown = Shadows.shadowOf(app).getShownToasts();
        // Printing starts at the count printed so far, so each toast appears once; its text is
        // read from the shadow's field by reflection.
        for (; toasts < shown.size(); toasts++) System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        // At least 1x1 px, because a view not yet laid out has a width or height of 0 and
        // createBitmap rejects 0.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, activityRoot.getWidth()), Math.max(1, activityRoot.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The screen is drawn first; a dialog, popup or shade is drawn over it at its origin.
        activityRoot.draw(canvas);
        if (root != activityRoot) {
            int[] at = origin(root);
            // The shade, or a window with FLAG_DIM_BEHIND, gets a half-transparent black layer
            // (alpha 0x80 of 0xFF) between it and the screen.
            if (shade || (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
        }
        // shot advances after the name is built, so the first file is screen-0.png; the target
        // directory must already exist for the file to open.
        try (FileOutputStream fo = new FileOutputStream(new File("target/screen-" + (shot++) + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }
    /**
     * Collects the text of every visible non-empty TextView in tree order, each preceded by " | ".
     * Hidden subtrees are skipped, but unlike find, views scrolled out of view are still included.
     */
    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }
}
