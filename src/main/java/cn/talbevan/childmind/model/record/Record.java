package cn.talbevan.childmind.model.record;

import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.utils.json.JSONBean;

/**
 * What was last watched or listened to in one serial: the chapter, where in it (position and
 * duration in ms) and when. type is the serial type (1 animation, 2 nursery rhymes, 3 audio).
 * serialJSON / chapterJSON keep the serial and the chapter as the server gave them.
 */
public class Record {
    long id;
    int type;
    String serialId;
    String serialTitle;
    String cover;
    String chapterId;
    String chapterTitle;
    int chapterIndex;
    int chapterCount;
    long position;
    long duration;
    long updateTime;
    String serialJSON;
    String chapterJSON;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** The serial type (1 animation, 2 nursery rhymes, 3 audio); the same as getType(). */
    public int getSerialType() {
        return type;
    }

    public String getSerialId() {
        return serialId;
    }

    public String getSerialTitle() {
        return serialTitle;
    }

    public String getCover() {
        return cover;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    /** The chapter's title; the same as getChapterTitle(). */
    public String getTitle() {
        return chapterTitle;
    }

    /** 1-based index of the chapter in its serial (0 when unknown). */
    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /** The serial as stored, or null. */
    public SerialDetail getSerialDetail() {
        return JSONBean.getJSONBean(serialJSON, SerialDetail.class);
    }

    /** The chapter as stored, or null. */
    public ChapterItem getChapterItem() {
        return JSONBean.getJSONBean(chapterJSON, ChapterItem.class);
    }
}
