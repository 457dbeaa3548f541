/*
 * An element of MarkObj's lists. The empty constructor leaves type 0 and name null.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import cn.talbevan.utils.json.JSONBean;

/**
 * A rating category of the marking dialog: its type and name.
 */
public class MarkItem extends JSONBean {
    public int type;
    public String name;

    public MarkItem() {
    }
}
