/*
 * Stand-in for Mob ShareSDK's cn.sharesdk.framework.Platform (one share target such as QQ or
 * WeChat) and its nested ShareParams. The real platform hands the share to the QQ/WeChat client
 * or to the platform's web API. This stand-in reaches no service: share() records the parameters
 * (ShareSDK.getLastShareParams) and answers through the platform's listener on the main thread,
 * onComplete when the parameters hold something to share, onError otherwise.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_SHARE = 9;

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    /** The share clients are never installed here; the stand-in answers for them. */
    public boolean isClientValid() {
        return true;
    }

    public void share(ShareParams params) {
        final ShareParams copy = new ShareParams(params == null ? new HashMap<String, Object>() : params.toMap());
        ShareSDK.recordShare(this, copy);
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        // Like the real SDK, the answer comes later, never inside share().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (copy.isEmpty()) {
                    l.onError(Platform.this, ACTION_SHARE,
                            new IllegalArgumentException(getName() + ": nothing to share"));
                } else {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("platform", getName());
                    l.onComplete(Platform.this, ACTION_SHARE, res);
                }
            }
        });
    }

    public static class ShareParams {

        private final HashMap<String, Object> params;

        public ShareParams() {
            params = new HashMap<String, Object>();
        }

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<String, Object>(params);
        }

        public void set(String key, Object value) {
            params.put(key, value);
        }

        public Object get(String key) {
            return params.get(key);
        }

        private String str(String key) {
            Object v = params.get(key);
            return v == null ? null : String.valueOf(v);
        }

        public HashMap<String, Object> toMap() {
            return new HashMap<String, Object>(params);
        }

        public void setTitle(String title) {
            set("title", title);
        }

        public String getTitle() {
            return str("title");
        }

        public void setTitleUrl(String titleUrl) {
            set("titleUrl", titleUrl);
        }

        public String getTitleUrl() {
            return str("titleUrl");
        }

        public void setText(String text) {
            set("text", text);
        }

        public String getText() {
            return str("text");
        }

        public void setImagePath(String imagePath) {
            set("imagePath", imagePath);
        }

        public String getImagePath() {
            return str("imagePath");
        }

        public void setImageUrl(String imageUrl) {
            set("imageUrl", imageUrl);
        }

        public String getImageUrl() {
            return str("imageUrl");
        }

        public void setUrl(String url) {
            set("url", url);
        }

        public String getUrl() {
            return str("url");
        }

        public void setShareType(int shareType) {
            set("shareType", shareType);
        }

        public int getShareType() {
            Object v = params.get("shareType");
            return v instanceof Integer ? (Integer) v : 0;
        }

        /** True when there is no text, title, link nor picture to share. */
        boolean isEmpty() {
            return TextUtils.isEmpty(getTitle()) && TextUtils.isEmpty(getText())
                    && TextUtils.isEmpty(getImagePath()) && TextUtils.isEmpty(getImageUrl())
                    && TextUtils.isEmpty(getUrl()) && TextUtils.isEmpty(getTitleUrl());
        }

        @Override
        public String toString() {
            return params.toString();
        }
    }
}
