/*
 * Wraps Glide with one fixed request shape: the placeholder doubles as the error image, the
 * original download is kept in the disk cache, and animation is off.
 */
package cn.talbevan.childmind.model.glide;

import android.widget.ImageView;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads pictures by URL into ImageViews through Glide (memory and disk cached). Until the picture
 * arrives, and when the URL is empty or fails, the view shows the placeholder cover.
 */
public class GlideHelper {

    public static void display(ImageView imageView, String url) {
        display(imageView, url, R.drawable.glide_placeholder);
    }

    public static void display(ImageView imageView, String url, int placeholderRes) {
        // A null view is ignored, so callers need not check.
        if (imageView == null) {
            return;
        }
        if (StringUtils.isEmpty(url)) {
            // Cancels any earlier request on this reused view so it cannot later replace the
            // placeholder set below.
            Glide.clear(imageView);
            imageView.setImageResource(placeholderRes);
            return;
        }
        try {
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(placeholderRes)
                    .error(placeholderRes)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    // no cross-fade: the circle covers draw their own shape
                    .dontAnimate()
                    .into(imageView);
        } catch (IllegalArgumentException e) {
            // the activity of this view is already destroyed: nothing to show
        }
    }
}
