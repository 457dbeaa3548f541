/*
 * Value fixed at construction, with no setters: SPF and UserMedalCenter build new ones from stored
 * counts rather than changing existing ones.
 */
package cn.talbevan.childmind.model.data;

/**
 * One of the user's medals: its type (UserMedalCenter.TYPE_*) and the honours counted for it.
 */
public class UserMedalItem {
    private int type;
    private int times;

    public UserMedalItem(int type, int times) {
        this.type = type;
        this.times = times;
    }

    public int getType() {
        return type;
    }

    public int getTimes() {
        return times;
    }

    /**
     * A medal is lit once it has an honour.
     */
    public boolean isLighten() {
        return times > 0;
    }
}
