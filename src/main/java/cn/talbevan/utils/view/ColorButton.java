/*
 * Darkens a Button's background while pressed and halves the whole view's opacity while disabled.
 * Both are reapplied whenever the drawable state changes.
 */
package cn.talbevan.utils.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that darkens its background while pressed and fades when disabled, so plain shape
 * backgrounds still show the touch.
 */
public class ColorButton extends Button {

    private static final int PRESSED_COLOR = 0x44000000;

    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable background = getBackground();
        if (background != null) {
            if (isPressed()) {
                // SRC_ATOP lays the translucent black only over the background's own pixels, so a
                // rounded shape darkens without filling its corners.
                background.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
            } else {
                background.clearColorFilter();
            }
            // Redraws the background so the filter change shows at once.
            background.invalidateSelf();
        }
        // Runs on every state change, so enabling or disabling the button restores or fades it
        // without extra calls.
        setAlpha(isEnabled() ? 1f : 0.5f);
    }
}
