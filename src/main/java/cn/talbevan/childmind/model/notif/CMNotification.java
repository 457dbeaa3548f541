package cn.talbevan.childmind.model.notif;

/**
 * One in-process notification: its name and, when the poster has one, the object it carries
 * (for the forwarded system broadcasts, the broadcast Intent).
 */
public class CMNotification {
    public String name;
    public Object object;

    public CMNotification(String name) {
        this(name, null);
    }

    public CMNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }
}
