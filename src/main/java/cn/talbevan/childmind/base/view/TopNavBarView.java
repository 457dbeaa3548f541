/*
 * A RelativeLayout that exposes its children as public fields once they are inflated from the
 * layout; it has no behaviour of its own.
 */
package cn.talbevan.childmind.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talbevan.childmind.R;

/**
 * The nav bar at the top of a screen or tab (layout base_nav_bar): a left slot with the back button,
 * the title, a right slot for a screen's own buttons, and the line under the bar. Screens fill it
 * through the public views.
 */
public class TopNavBarView extends RelativeLayout {
    /**
     * Null until onFinishInflate; a bar created in code without the layout keeps them null.
     */
    public ViewGroup navLeftView;
    public ImageView navBackView;
    public TextView navTitleView;
    public ViewGroup navRightView;
    public View navBarLine;

    public TopNavBarView(Context context) {
        super(context);
    }

    public TopNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopNavBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        navLeftView = (ViewGroup) findViewById(R.id.nav_left_view);
        // BaseActivity_ViewBinding wires this to onClickNavBack, and BaseFragment_ViewBinding
        // hides it.
        navBackView = (ImageView) findViewById(R.id.nav_back);
        navTitleView = (TextView) findViewById(R.id.nav_title);
        // Screens add their own buttons into this group.
        navRightView = (ViewGroup) findViewById(R.id.nav_right_view);
        navBarLine = findViewById(R.id.nav_bar_line);
    }
}
