package cn.talbevan.childmind.model.notif;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-process event bus keyed by name. Observers are held until they unregister; registering the
 * same observer twice under one name keeps one entry. Notifications are delivered on the main
 * thread: a post from another thread is handed over to it.
 */
public class NotificationCenter {

    private static final HashMap<String, List<NotificationObserver>> observers = new HashMap<String, List<NotificationObserver>>();

    private static Handler mainHandler;

    public static void register(NotificationObserver observer, String name) {
        if (observer == null || name == null) return;
        synchronized (observers) {
            List<NotificationObserver> list = observers.get(name);
            if (list == null) {
                list = new ArrayList<NotificationObserver>();
                observers.put(name, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public static void unregister(NotificationObserver observer, String name) {
        if (observer == null || name == null) return;
        synchronized (observers) {
            List<NotificationObserver> list = observers.get(name);
            if (list != null) {
                list.remove(observer);
                if (list.isEmpty()) {
                    observers.remove(name);
                }
            }
        }
    }

    public static void notifyObserver(String name) {
        notifyObserver(new CMNotification(name));
    }

    public static void notifyObserver(String name, Object object) {
        notifyObserver(new CMNotification(name, object));
    }

    public static void notifyObserver(final CMNotification notification) {
        if (notification == null || notification.name == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(notification);
        } else {
            synchronized (NotificationCenter.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(notification);
                }
            });
        }
    }

    private static void deliver(CMNotification notification) {
        List<NotificationObserver> copy;
        synchronized (observers) {
            List<NotificationObserver> list = observers.get(notification.name);
            if (list == null || list.isEmpty()) return;
            // A copy, so an observer may unregister (or register others) while being told.
            copy = new ArrayList<NotificationObserver>(list);
        }
        for (NotificationObserver observer : copy) {
            boolean stillRegistered;
            synchronized (observers) {
                List<NotificationObserver> list = observers.get(notification.name);
                stillRegistered = list != null && list.contains(observer);
            }
            if (stillRegistered) {
                observer.onReceivedNotification(notification);
            }
        }
    }
}
