package cn.talbevan.childmind.model.notif;

/**
 * Receives the notifications registered for through NotificationCenter, on the main thread.
 */
public interface NotificationObserver {
    void onReceivedNotification(CMNotification notification);
}
