/*
 * Groups the entries of one home block. contents has no initial value and may be null, and
 * dataType, not the entries themselves, chooses how they are laid out.
 */
package cn.talbevan.childmind.model.JsonObj.HomePage;

import java.util.ArrayList;

import cn.talbevan.utils.json.JSONBean;

/**
 * One home section. dataType (1..10) picks the section's layout; dataName is its header title
 * (no header when empty) and posTitle the text of its right-hand link; moreID / moreType /
 * moreTitle name the channel the "more" link opens (moreID 0: none).
 */
public class HomeSection extends JSONBean {
    public int dataType;
    public String dataName;
    public String posTitle;
    public int moreID;
    public int moreType;
    public String moreTitle;
    public ArrayList<HomeItem> contents;
}
