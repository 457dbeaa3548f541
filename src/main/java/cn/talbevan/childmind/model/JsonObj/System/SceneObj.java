/*
 * Plain scene record. The empty constructor leaves sceneID 0, sceneName null and sceneImgRes 0.
 */
package cn.talbevan.childmind.model.JsonObj.System;

import cn.talbevan.utils.json.JSONBean;

/**
 * A scene (叫早, 哄睡, 习惯, 学习): its id, name and icon.
 */
public class SceneObj extends JSONBean {
    public int sceneID;
    public String sceneName;
    public int sceneImgRes;

    public SceneObj() {
    }
}
