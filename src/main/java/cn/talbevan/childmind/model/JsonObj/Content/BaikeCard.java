/*
 * Describes a timed quiz card. BaikeCard places the card in the video by showTime, BaikeCardDetail
 * holds its content and the medal it counts towards, and AnswerItem lists the picture choices,
 * with one marked by isRight.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.util.List;

import cn.talbevan.childmind.model.data.DownloadGame.GameTask;
import cn.talbevan.utils.json.JSONBean;

/**
 * A baike (encyclopedia) card of a chapter: shown showTime seconds into the video. Its detail
 * comes from URLCenter.getCardDetail when the resource does not carry it.
 */
public class BaikeCard extends JSONBean {
    public int id;
    public int showTime;
    public BaikeCardDetail detail;

    /**
     * The card's content: picture, the main and question sounds, the answers, and the medal it
     * counts towards. isDownloaded / downloadedTask are local (the card's files).
     */
    public static class BaikeCardDetail extends JSONBean {
        public int id;
        public String title;
        public String cover;
        public String mainVoice;
        public String questVoice;
        public List<AnswerItem> items;
        public int medalId;
        public String medalTitle;
        public int medalCount;

        public transient boolean isDownloaded;
        /**
         * Holds the card's pictures and sounds. GameTask keeps them in a cache folder named after
         * its task id.
         */
        public transient GameTask downloadedTask;
    }

    /**
     * One answer: its picture; isRight 1 for the right one.
     */
    public static class AnswerItem extends JSONBean {
        public String cover;
        public int isRight;
    }
}
