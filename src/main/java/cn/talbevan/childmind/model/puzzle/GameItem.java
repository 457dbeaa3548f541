package cn.talbevan.childmind.model.puzzle;

import java.util.List;

import cn.talbevan.utils.json.JSONBean;

/**
 * One puzzle level: its background, the target picture and the pieces to put on it.
 */
public class GameItem extends JSONBean {
    public int id;
    /** the level's own audio */
    public String video;
    public String background;
    /** the target picture, drawn centred at main_img_width x main_img_height */
    public String main_img;
    public int main_img_width;
    public int main_img_height;
    public int medal_id;
    public String medal_title;
    public int score;
    public List<PintuItem> tool_items;

    public int getMain_img_width() {
        return main_img_width;
    }

    public int getMain_img_height() {
        return main_img_height;
    }

    public int getMedal_id() {
        return medal_id;
    }

    public String getMedal_title() {
        return medal_title;
    }

    public int getScore() {
        return score;
    }
}
