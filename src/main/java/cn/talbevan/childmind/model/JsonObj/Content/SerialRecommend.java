/*
 * Neither list has an initial value, so either can be null and must be checked before iterating.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.util.ArrayList;

import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.utils.json.JSONBean;

/**
 * What the server recommends with a serial: hot serials and games.
 */
public class SerialRecommend extends JSONBean {
    public ArrayList<SerialItem> hotItems;
    public ArrayList<GameItem> gameItems;
}
