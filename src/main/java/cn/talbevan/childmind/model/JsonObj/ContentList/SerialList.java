/*
 * items has no initial value, so it stays null until set. getRecordCount exposes recordNum, which
 * can be larger than the number of items on one page.
 */
package cn.talbevan.childmind.model.JsonObj.ContentList;

import java.util.ArrayList;

import cn.talbevan.utils.json.JSONBean;

/**
 * A page of serials: items, and recordNum, the total number the server holds.
 */
public class SerialList extends JSONBean {
    public ArrayList<SerialItem> items;
    public int recordNum;

    public ArrayList<SerialItem> getItems() {
        return items;
    }

    public int getRecordCount() {
        return recordNum;
    }
}
