/*
 * count covers all favourites, so it can be larger than items.size() on one page.
 */
package cn.talbevan.childmind.model.JsonObj.favorite;

import java.util.ArrayList;

import cn.talbevan.utils.json.JSONBean;

/**
 * A page of favourites (ContentHttpHelper.requestFavList): count is the whole number, items the
 * page asked for (may be null or empty).
 */
public class FavoriteList extends JSONBean {
    public int count;
    public ArrayList<FavoriteItem> items;
}
