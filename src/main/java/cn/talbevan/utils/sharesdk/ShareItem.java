/*
 * Holds the share reply fields that JSONBean fills from the server's answer to a share request.
 */
package cn.talbevan.utils.sharesdk;

import cn.talbevan.utils.json.JSONBean;

/**
 * The server's share info for a content or a medal (URLCenter.getShare with type=1). res_code 0
 * means the share may go ahead; the other fields fill the share. The report (type=2) answers with
 * res_code only.
 */
public class ShareItem extends JSONBean {

    /**
     * An item that is never filled keeps -1, which is not the 0 that lets a share go ahead.
     */
    public int res_code = -1;
    public String share_title;
    public String share_content;
    public String share_img;
    public String share_url;
}
