/*
 * Plain age record. The empty constructor leaves ageID 0, which the class comment reads as all.
 */
package cn.talbevan.childmind.model.JsonObj.System;

import cn.talbevan.utils.json.JSONBean;

/**
 * An age group: ageID (0 all / none, 1..4), its name and icon.
 */
public class AgeObj extends JSONBean {
    public int ageID;
    public int ageImgRes;
    public String ageName;

    public AgeObj() {
    }
}
