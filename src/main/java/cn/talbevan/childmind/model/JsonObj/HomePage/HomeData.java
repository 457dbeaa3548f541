/*
 * Only a holder: sections has no initial value and may be null.
 */
package cn.talbevan.childmind.model.JsonObj.HomePage;

import java.util.ArrayList;

import cn.talbevan.utils.json.JSONBean;

/**
 * The home page of the watch or listen tab: its sections in order.
 */
public class HomeData extends JSONBean {
    public ArrayList<HomeSection> sections;
}
