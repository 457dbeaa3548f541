/*
 * An element of SerialList.items and SerialRecommend.hotItems. getTitle and getCover return the
 * raw fields, which may be null, to the list views.
 */
package cn.talbevan.childmind.model.JsonObj.ContentList;

import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * A serial (album) in a list: a channel page, the recommendations. setContentID is the chapter to
 * start at (may be empty); total is the number of chapters.
 */
public class SerialItem extends BaseDataItem {
    public String serialID;
    public String setContentID;
    public int serialType;
    public String title;
    public String cover;
    public String desc;
    public String tag;
    public int total;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
