/*
 * Holds one server envelope. ContentHttpHelper.dispatch fills code, msg and data from the answer
 * and sets url and fromCache itself.
 */
package cn.talbevan.childmind.model.network.config;

import org.json.JSONObject;

import cn.talbevan.utils.json.JSONBean;

/**
 * The envelope of every server answer: {"code":0,"msg":"ok","data":{...}}. code 0 is success;
 * data is the object the answer's bean is read from.
 */
public class ResultJBean extends JSONBean {
    /**
     * Starts at -1, so an envelope without a code counts as a failure.
     */
    public int code = -1;
    public String msg;
    public JSONObject data;

    /** The request's URL with its parameters. */
    public transient String url;
    /** True when the answer came from the local cache, not from the server. */
    public transient boolean fromCache;

    public boolean isSuccess() {
        return code == 0;
    }
}
