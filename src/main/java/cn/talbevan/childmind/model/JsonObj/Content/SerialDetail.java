/*
 * Unlike SerialItem, carries the flags a detail screen needs: isFav, alertMsg, channelID and
 * isMyDetial. getTitle and getCover return the raw fields.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import cn.talbevan.utils.json.JSONBean;

/**
 * A serial (an animation series, a nursery-rhyme set or an audio album). serialType: 1 animation,
 * 2 nursery rhymes, 3 audio. isFav 1: a favourite. alertMsg is shown as a toast when the serial
 * opens. channelID is the channel the serial belongs to. isMyDetial (sic) marks the user's own
 * lists ("MyFavSerialID", "MyDownSerialID", "MyRcordSerialID").
 */
public class SerialDetail extends JSONBean {
    public String serialID;
    public int serialType;
    public String title;
    public String cover;
    public String desc;
    public String tag;
    public String alertMsg;
    public int isFav;
    public int total;
    public int channelID;
    /**
     * A plain boolean, false unless set, unlike the 0/1 int flags beside it.
     */
    public boolean isMyDetial;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
