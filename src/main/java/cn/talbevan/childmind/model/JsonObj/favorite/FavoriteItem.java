/*
 * A plain row of FavoriteList.items with public fields and no logic. serialType is carried beside
 * serialId for opening the serial.
 */
package cn.talbevan.childmind.model.JsonObj.favorite;

import cn.talbevan.utils.json.JSONBean;

/**
 * One row of a favourite list: the serial it opens, its title, cover, tag, description, and total
 * (the number of chapters shown as "共N首").
 */
public class FavoriteItem extends JSONBean {
    public String serialId;
    public int serialType;
    public String title;
    public int total;
    public String cover;
    public String tag;
    public String description;
}
