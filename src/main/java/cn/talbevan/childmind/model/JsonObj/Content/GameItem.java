/*
 * Sits in SerialRecommend.gameItems. getTitle and getCover hand the list the raw title and cover,
 * which may be null.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

/**
 * A game recommended with a serial: id is the puzzle game's id, video the address of its intro
 * sound (both handed to the puzzle screen), title and cover for the list.
 */
public class GameItem extends BaseDataItem {
    public int id;
    public String video;
    public String title;
    public String cover;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
