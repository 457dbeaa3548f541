/*
 * Darkens an ImageView's image while pressed and halves its opacity while disabled, both reapplied
 * on each drawable state change.
 */
package cn.talbevan.utils.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A clickable ImageView that darkens its image while pressed and fades when disabled.
 */
public class ColorImageButton extends ImageView {

    private static final int PRESSED_COLOR = 0x44000000;

    public ColorImageButton(Context context) {
        this(context, null);
    }

    public ColorImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An ImageView does not take pressed state unless it is clickable, so without this the
        // press tint would never show.
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // The filter goes on the image, not on the background as in ColorButton.
            setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        setAlpha(isEnabled() ? 1f : 0.5f);
    }
}
