/*
 * Turns the six medal types into counts, titles, texts and icons, and caches the parent's rating
 * categories. Counts live in SPF under one key per type. addHonorTimes raises one count,
 * getUserMedals reads all six into UserMedalItems, and the lookup methods index fixed arrays by
 * type minus one, with a fallback for unknown types. The rating categories are read from SPF once
 * into a static MarkObj and written back as JSON only through setMarkObj.
 */
package cn.talbevan.childmind.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.JsonObj.Content.MarkItem;
import cn.talbevan.childmind.model.JsonObj.Content.MarkObj;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.StringUtils;

/**
 * The user's honours and medals, and the categories the parent rates the child on.
 *
 * Each honour belongs to a medal type: 1 daily sign-in, 2 cartoon, 3 audio, 4 game, 5 baike card,
 * 6 good behaviour. addHonorTimes counts one; a medal is lit once it has an honour. Counts are
 * stored (SPF).
 */
public class UserMedalCenter {
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_GAME = 4;
    public static final int TYPE_BAIKE = 5;
    public static final int TYPE_BEHAVIOR = 6;

    /**
     * Indexed by type - 1, so the order of TITLES, CONTENTS and ICONS must follow TYPE_LOGIN
     * through TYPE_BEHAVIOR; type 4 reads index 3.
     */
    private static final String[] TITLES = {"签到勋章", "动画勋章", "听故事勋章", "游戏勋章", "百科勋章", "好习惯勋章"};
    private static final String[] CONTENTS = {
            "每天来签到，坚持就有收获！",
            "认真看完动画，真棒！",
            "认真听完故事和儿歌，真棒！",
            "完成了拼图游戏，小手真灵巧！",
            "答对了百科题，知道的真多！",
            "养成了好习惯，爸爸妈妈为你骄傲！"};
    private static final int[] ICONS = {R.drawable.medal_type_1, R.drawable.medal_type_2, R.drawable.medal_type_3,
            R.drawable.medal_type_4, R.drawable.medal_type_5, R.drawable.medal_type_6};

    /**
     * Counts one honour of the given type (1..6). Other types are ignored.
     */
    public static void addHonorTimes(int type) {
        if (!isKnownType(type)) return;
        // Read, add one, write back: a stored 2 becomes 3, and a type never counted starts from 0
        // and becomes 1.
        SPF.setHonorTimes(type, SPF.getHonorTimes(type) + 1);
    }

    public static int getHonorTimes(int type) {
        return isKnownType(type) ? SPF.getHonorTimes(type) : 0;
    }

    /**
     * The six medals, in type order, with their counts.
     */
    public static List<UserMedalItem> getUserMedals() {
        List<UserMedalItem> list = new ArrayList<UserMedalItem>();
        // Every type is listed even without an honour, so the list always has six items and unlit
        // medals appear with count 0.
        for (int type = TYPE_LOGIN; type <= TYPE_BEHAVIOR; type++) {
            list.add(new UserMedalItem(type, SPF.getHonorTimes(type)));
        }
        return list;
    }

    public static String getMedalTitle(UserMedalItem item) {
        return item != null && isKnownType(item.getType()) ? TITLES[item.getType() - 1] : "勋章";
    }

    public static String getMedalContent(UserMedalItem item) {
        return item != null && isKnownType(item.getType()) ? CONTENTS[item.getType() - 1] : "";
    }

    /**
     * The medal's picture (a drawable id).
     */
    public static int getMedalIcon(UserMedalItem item) {
        // A null item or unknown type shows the game medal's icon rather than no picture.
        return item != null && isKnownType(item.getType()) ? ICONS[item.getType() - 1] : R.drawable.medal_type_4;
    }

    private static boolean isKnownType(int type) {
        return type >= TYPE_LOGIN && type <= TYPE_BEHAVIOR;
    }

    /**
     * Loaded lazily by getMarkObj and kept for the life of the process. Callers share and may
     * change this one object, but changes reach storage only through setMarkObj.
     */
    private static MarkObj markObj;

    /**
     * The rating categories: selected and not selected, one object kept for the app. Never null, and
     * its lists are never null and may be changed; both are empty while nothing was saved (the rating
     * dialog's loadItems then fills in its defaults).
     */
    public static MarkObj getMarkObj() {
        if (markObj != null) return markObj;
        List<MarkItem> selected = new ArrayList<MarkItem>();
        List<MarkItem> unselected = new ArrayList<MarkItem>();
        String json = SPF.getMarkObjJson();
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                readItems(obj.optJSONArray("selected"), selected);
                readItems(obj.optJSONArray("unselected"), unselected);
            } catch (Exception e) {
                // A broken stored value is dropped as a whole, so no half-read list is used; the
                // next setMarkObj overwrites it.
                LogOut.err(e);
                selected.clear();
                unselected.clear();
            }
        }
        markObj = new MarkObj();
        markObj.setSelectedItems(selected);
        markObj.setUnselectedItems(unselected);
        return markObj;
    }

    public static void setMarkObj(MarkObj markObj) {
        // The cache is replaced first, so even when writing the JSON fails, getMarkObj returns the
        // new object for the rest of the process.
        UserMedalCenter.markObj = markObj;
        if (markObj == null) {
            // Clearing also removes the stored JSON, so the next getMarkObj builds a fresh object
            // with empty lists.
            SPF.setMarkObjJson(null);
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("selected", writeItems(markObj.getSelectedItems()));
            obj.put("unselected", writeItems(markObj.getUnselectedItems()));
            SPF.setMarkObjJson(obj.toString());
        } catch (Exception e) {
            LogOut.err(e);
        }
    }

    private static void readItems(JSONArray array, List<MarkItem> out) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped; a missing type reads as 0 and a
            // missing name as "".
            if (o == null) continue;
            MarkItem item = new MarkItem();
            item.type = o.optInt("type");
            item.name = o.optString("name", "");
            out.add(item);
        }
    }

    /**
     * Writes each item as {"type","name"}, the shape readItems reads; a null list becomes an empty
     * array and a null name becomes "".
     */
    private static JSONArray writeItems(List<MarkItem> items) throws Exception {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (MarkItem item : items) {
                JSONObject o = new JSONObject();
                o.put("type", item.type);
                o.put("name", item.name == null ? "" : item.name);
                array.put(o);
            }
        }
        return array;
    }
}
