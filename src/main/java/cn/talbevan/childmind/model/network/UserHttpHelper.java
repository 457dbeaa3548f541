/*
 * Uploads the child's birthday from SPF through ContentHttpHelper.requestPost, which adds age_id,
 * runs the request on a worker thread and never caches the answer; both outcomes are only logged.
 */
package cn.talbevan.childmind.model.network;

import org.json.JSONObject;

import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonObjectResponseHandler;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;

/**
 * Requests about the user.
 */
public class UserHttpHelper {

    /**
     * Sends the child's birthday that SPF holds ("y-M-d"); nothing when none was given.
     */
    public static void postAge() {
        String birthday = SPF.getAgeData();
        if (StringUtils.isEmpty(birthday)) {
            return;
        }
        HttpUnit unit = new HttpUnit();
        unit.put("birthday", birthday);
        // Nothing is retried, and the caller never learns the outcome.
        ContentHttpHelper.requestPost(URLCenter.getPostAge(), unit, new JsonObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                LogOut.out("age sent");
            }

            @Override
            public void onFailure(Throwable e) {
                LogOut.err("age not sent: " + e.getMessage());
            }
        });
    }
}
