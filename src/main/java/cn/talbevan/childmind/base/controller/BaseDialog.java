/*
 * Base for the app's dialogs. The two constructors choose the theme, and onCreate removes the
 * title and clears the window background before the subclass adds its content.
 */
package cn.talbevan.childmind.base.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import cn.talbevan.childmind.R;

/**
 * Base of the app's dialogs: no title, a transparent window over a dimmed screen (R.style.dialog),
 * so the subclass's layout draws its own frame. Subclasses set their content in onCreate after
 * calling super.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        // R.style.dialog is the default theme; the second constructor lets a dialog use another
        // one.
        super(context, R.style.dialog);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (RuntimeException e) {
            // content already set by the subclass: the theme has no title anyway
        }
        Window window = getWindow();
        if (window != null) {
            // Replaces the theme's window background so that only the subclass's layout draws.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
