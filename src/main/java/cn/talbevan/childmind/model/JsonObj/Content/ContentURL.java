/*
 * One entry of ResourceDetail.urlList. getResourceLiveUrl reads url and then hlsURL, and
 * getResourceDownloadURL ranks entries that have a donwloadURL by provision.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import cn.talbevan.utils.json.JSONBean;

/**
 * One quality of a chapter's resource: the play URL, the download file (donwloadURL, sic), the HLS
 * URL, the quality (provision 0 标清, 1 高清, 2 超清) and the download file's size in bytes.
 */
public class ContentURL extends JSONBean {
    public String url;
    public String donwloadURL;
    public String hlsURL;
    public int provision;
    public int filesize;
}
