/*
 * Wraps PopupWindow so an outside touch closes it and a dismiss after its window is gone does
 * nothing.
 */
package cn.talbevan.utils.view;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow that closes on an outside touch and never throws when it is dismissed after
 * its window is gone (for example after the activity finished).
 */
public class DMPopupWindow extends PopupWindow {

    public DMPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        // An outside touch dismisses the popup.
        setOutsideTouchable(true);
    }

    @Override
    public void dismiss() {
        // Only IllegalArgumentException is swallowed; other exceptions from dismiss still
        // propagate.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // the window was already removed
        }
    }
}
