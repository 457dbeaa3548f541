/*
 * Drops an ImageView's image whenever it leaves the window, so the image is not held on to after
 * the view is removed.
 */
package cn.talbevan.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that lets go of its image when it leaves the window, so large one-off pictures
 * (the launch splash) do not stay in memory after their view is removed.
 */
public class RecycleImageView extends ImageView {

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the ImageView's own detach; once reattached the view shows nothing until an
        // image is set again.
        setImageDrawable(null);
    }
}
