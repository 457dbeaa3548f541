/*
 * Carries one home entry as a list item. Its jumpAction decides which of seiralID, serialType,
 * setID or jumpUrl a tap uses. getTitle and getCover return the raw fields.
 */
package cn.talbevan.childmind.model.JsonObj.HomePage;

import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * One entry of a home section. jumpAction says what a tap opens: 1 a channel list (seiralID is
 * the channel id, serialType the channel type), 2 an animation serial, 3 a nursery-rhyme serial,
 * 4 / 5 an audio album / chapter, 6 the web page jumpUrl. seiralID (sic) and setID name the serial
 * and the chapter to start at.
 */
public class HomeItem extends BaseDataItem {
    public int jumpAction;
    public String seiralID;
    public int serialType;
    public String setID;
    public String title;
    public String desc;
    public String cover;
    public String jumpUrl;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
