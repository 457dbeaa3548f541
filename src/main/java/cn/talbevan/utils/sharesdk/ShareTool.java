/*
 * Builds ShareSDK share parameters from a loose key map and sends them to one platform, then
 * reports the outcome to the user with a toast. A QQ or QZone tool is made first and shares when
 * setTencentqqParams hands it the map; the WeChat constructor picks WechatMoments or Wechat and
 * shares inside the constructor. For a medal, missing title, text and image are filled from the
 * medal fields, and the medal drawable is written to a cache PNG. ShareSDK reports back through
 * the PlatformActionListener methods, which post their work to the main thread; only a completed
 * share calls ShareDialog.postShare().
 */
package cn.talbevan.utils.sharesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.talbevan.childmind.model.other.ToastHelper;

/**
 * Shares ShareDialog's parameters to one platform through ShareSDK. QQ and QZone are named by
 * platform and share once setTencentqqParams gives the parameters; WeChat is named by target
 * (WECHAT_FRIEND or WECHAT_MOMENTS) and shares at once. A successful share is reported with
 * ShareDialog.postShare().
 *
 * Keys of the parameter map: "title", "content", "imagepath", "imageUrl", "skipUrl", "shareId",
 * and for a medal (shareType SHARE_MEDAL) "medalTitle" and "medalImg" (a drawable id).
 */
public class ShareTool implements PlatformActionListener {

    private static final String TAG = "ShareTool";

    /** WeChat targets as ShareDialog passes them: its "wechat" button 4, "wechatmoments" 5. */
    public static final int WECHAT_FRIEND = 4;
    public static final int WECHAT_MOMENTS = 5;

    /**
     * Only SHARE_MEDAL changes how buildParams fills the parameters; any other value shares the
     * map's fields as they are.
     */
    public static final int SHARE_CONTENT = 1;
    public static final int SHARE_MEDAL = 2;

    private final Context context;
    private final String platformName;
    private final int shareType;
    /**
     * The listener callbacks post through this handler, so the toasts and postShare run on the
     * main thread whichever thread ShareSDK calls them from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ShareTool(Context context, String platformName, int shareType) {
        this.context = context;
        this.platformName = platformName;
        this.shareType = shareType;
    }

    /**
     * Any target other than WECHAT_MOMENTS, WECHAT_FRIEND or an unknown value alike, selects
     * Wechat. The share starts before the constructor returns, so this object needs no further
     * call.
     */
    public ShareTool(Context context, int wechatTarget, int shareType, HashMap<String, Object> hashMap) {
        this(context, wechatTarget == WECHAT_MOMENTS ? WechatMoments.NAME : Wechat.NAME, shareType);
        share(hashMap);
    }

    /** Gives the QQ / QZone share its parameters and shares. */
    public void setTencentqqParams(HashMap<String, Object> hashMap) {
        share(hashMap);
    }

    /**
     * initSDK runs before getPlatform on every share. An unknown platform name gives null, which
     * shows the failure toast and returns with no listener callback. The listener is set before
     * share() so the outcome comes back to this object. A null map becomes an empty one, so every
     * field is null and the share goes out as text.
     */
    private void share(HashMap<String, Object> hashMap) {
        ShareSDK.initSDK(context);
        Platform platform = ShareSDK.getPlatform(platformName);
        if (platform == null) {
            ToastHelper.show("分享失败");
            return;
        }
        platform.setPlatformActionListener(this);
        platform.share(buildParams(hashMap == null ? new HashMap<String, Object>() : hashMap));
    }

    /**
     * For a medal with empty title and content and medalTitle "Star", the title becomes "Star" and
     * the text "我获得了「Star」勋章". A medal image that is written replaces imagepath; if writing fails,
     * imagepath is kept.
     */
    private Platform.ShareParams buildParams(HashMap<String, Object> map) {
        Platform.ShareParams sp = new Platform.ShareParams();
        String title = str(map, "title");
        String content = str(map, "content");
        String imagePath = str(map, "imagepath");
        if (shareType == SHARE_MEDAL) {
            String medalTitle = str(map, "medalTitle");
            if (TextUtils.isEmpty(title)) {
                title = medalTitle;
            }
            if (TextUtils.isEmpty(content) && !TextUtils.isEmpty(medalTitle)) {
                content = "我获得了「" + medalTitle + "」勋章";
            }
            Object medalImg = map.get("medalImg");
            // A value that is not an Integer, or is 0, is not treated as a drawable id, so no file
            // is written.
            if (medalImg instanceof Integer && (Integer) medalImg != 0) {
                String path = writeDrawable((Integer) medalImg);
                if (path != null) {
                    imagePath = path;
                }
            }
        }
        String imageUrl = str(map, "imageUrl");
        String skipUrl = str(map, "skipUrl");
        sp.setTitle(title);
        sp.setText(content);
        sp.setImagePath(imagePath);
        sp.setImageUrl(imageUrl);
        sp.setTitleUrl(skipUrl);
        // skipUrl is used both as the title link and as the page link.
        sp.setUrl(skipUrl);
        sp.set("shareId", str(map, "shareId"));
        // A link wins over an image: a map with skipUrl and imageUrl shares a web page. Only
        // without a link does an image path or URL make an image share, and with neither the share
        // is plain text.
        if (!TextUtils.isEmpty(skipUrl)) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
        } else if (!TextUtils.isEmpty(imagePath) || !TextUtils.isEmpty(imageUrl)) {
            sp.setShareType(Platform.SHARE_IMAGE);
        } else {
            sp.setShareType(Platform.SHARE_TEXT);
        }
        return sp;
    }

    /**
     * String.valueOf turns non-string values such as numbers into their text; a missing key gives
     * null, not the text "null".
     */
    private static String str(HashMap<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** Draws the medal's drawable into a PNG in the cache, for the platforms that take a file. */
    private String writeDrawable(int res) {
        // Returning null makes buildParams keep the map's own imagepath.
        if (context == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            Drawable drawable = context.getResources().getDrawable(res);
            // A drawable with no intrinsic size (such as a colour) reports -1 and is drawn at 256
            // px.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 256;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 256;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
            // The name depends only on the drawable id, so sharing the same medal again overwrites
            // the same cache file.
            File file = new File(context.getCacheDir(), "share_medal_" + res + ".png");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The path is returned only after compress has written the PNG; any exception on the
            // way is logged and gives null, and the finally block closes the stream on both paths.
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "medal image not written", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        // Only this callback calls ShareDialog.postShare(); failure and cancel just show a toast.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show("分享成功");
                ShareDialog.postShare();
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, final Throwable error) {
        // The error is logged on ShareSDK's callback thread, before the toast is posted.
        Log.w(TAG, "share failed: " + platformName, error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show("分享失败");
            }
        });
    }

    @Override
    public void onCancel(Platform platform, int action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show("取消分享");
            }
        });
    }
}
