package cn.talbevan.childmind.model.other;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonObjectResponseHandler;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;

/**
 * The usage log: screens write lines (an event code and its values, e.g.
 * "9700" + seconds + "|" + contentID + "|" + serialID), and upload() posts the lines gathered so far
 * to the server (URLCenter.getBehaviorLog(), form field "log", the lines joined by "\n"). Lines whose
 * upload fails are kept for the next upload.
 */
public class UserBehavior {

    private static final List<String> lines = new ArrayList<String>();

    /**
     * Adds a line to the log (the spelling is the callers').
     */
    public static void writeBehavorior(String line) {
        if (StringUtils.isEmpty(line)) return;
        synchronized (lines) {
            lines.add(line);
        }
    }

    /**
     * Posts the gathered lines; nothing is sent while there are none.
     */
    public static void upload() {
        final List<String> batch;
        synchronized (lines) {
            if (lines.isEmpty()) return;
            batch = new ArrayList<String>(lines);
            lines.clear();
        }
        StringBuilder log = new StringBuilder();
        for (String line : batch) {
            if (log.length() > 0) log.append('\n');
            log.append(line);
        }
        HttpUnit unit = new HttpUnit();
        unit.put("log", log.toString());
        ContentHttpHelper.requestPost(URLCenter.getBehaviorLog(), unit, new JsonObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Throwable e) {
                LogOut.err("behaviour log not sent, kept for the next upload");
                synchronized (lines) {
                    lines.addAll(0, batch);
                }
            }
        });
    }
}
