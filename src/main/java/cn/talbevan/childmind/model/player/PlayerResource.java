package cn.talbevan.childmind.model.player;

import cn.talbevan.utils.json.JSONBean;

/**
 * What is kept of a chapter for playing and downloading it (stored as JSON with its download):
 * the chapter's id (trackid), its play / download / HLS URLs, quality, size of the download file,
 * titles and length.
 */
public class PlayerResource extends JSONBean {
    public String trackid;
    public String url;
    public String download_url;
    public String hls_url;
    public int provision;
    public volatile int filesize;
    public String title;
    public String serial_title;
    public int totalcount;

    public String getTrackid() {
        return trackid;
    }

    public void setTrackid(String trackid) {
        this.trackid = trackid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getHls_url() {
        return hls_url;
    }

    public void setHls_url(String hls_url) {
        this.hls_url = hls_url;
    }

    public int getProvision() {
        return provision;
    }

    public void setProvision(int provision) {
        this.provision = provision;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerial_title() {
        return serial_title;
    }

    public void setSerial_title(String serial_title) {
        this.serial_title = serial_title;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(int totalcount) {
        this.totalcount = totalcount;
    }
}
