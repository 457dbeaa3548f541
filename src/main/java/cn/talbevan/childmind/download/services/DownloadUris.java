/*
 * Content URIs under one authority for the download rows. updateStatus writes to the process and
 * status URIs.
 */
package cn.talbevan.childmind.download.services;

import android.net.Uri;

public class DownloadUris {
    /**
     * Root of the authority; each other URI adds one path segment to it.
     */
    public static final Uri baseUri = Uri.parse("content://cn.talbevan.childmind.download");
    public static final Uri downloadProcessUri = Uri.parse("content://cn.talbevan.childmind.download/downloadProcess");
    public static final Uri downloadStatusUri = Uri.parse("content://cn.talbevan.childmind.download/downloadStatus");
    public static final Uri deleteUri = Uri.parse("content://cn.talbevan.childmind.download/delete");
    public static final Uri setUri = Uri.parse("content://cn.talbevan.childmind.download/set");
}
