/*
 * Turns a TabLayout.Tab into the app's tab view, made of an icon, a title and a red dot, by
 * setting layout_main_tab as the tab's custom view and keeping the child views. Highlighting
 * switches between the normal and selected icon and colour resources. Big icon mode scales the
 * icon about its bottom centre, and the red dot is shown or hidden on its own.
 */
package cn.talbevan.childmind.main.controller.root.view;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;

/**
 * The view of one home tab: icon, title and a red dot. It puts itself on the TabLayout.Tab as its
 * custom view. Highlighting swaps the icon and the title colour; the big icon mode enlarges the
 * icon (the honour tab while selected).
 */
public class MainTab {

    /**
     * The icon is scaled by 1.3 in big icon mode and by 1 otherwise.
     */
    private static final float BIG_ICON_SCALE = 1.3f;

    private final TabLayout.Tab tab;
    private final View rootView;
    private final ImageView iconView;
    private final TextView titleView;
    private final View redDotView;
    private final int iconRes;
    private final int selIconRes;
    private final int colorRes;
    private final int selColorRes;
    private boolean highLight;
    private boolean bigIcon;

    public MainTab(TabLayout.Tab tab, String title, int iconRes, int selIconRes, int colorRes, int selColorRes) {
        this.tab = tab;
        this.iconRes = iconRes;
        this.selIconRes = selIconRes;
        this.colorRes = colorRes;
        this.selColorRes = selColorRes;

        // The layout is inflated into the tab, and getCustomView then returns that view, whose
        // children are looked up here.
        tab.setCustomView(R.layout.layout_main_tab);
        rootView = tab.getCustomView();
        iconView = (ImageView) rootView.findViewById(R.id.main_tab_icon);
        titleView = (TextView) rootView.findViewById(R.id.main_tab_title);
        redDotView = rootView.findViewById(R.id.main_tab_red_dot);
        titleView.setText(title);
        // Every tab starts plain, with the normal icon and colour and no dot.
        setHighLight(false);
        showRedDot(false);
    }

    public TabLayout.Tab getTab() {
        return tab;
    }

    public View getView() {
        return rootView;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public void setHighLight(boolean highLight) {
        this.highLight = highLight;
        iconView.setImageResource(highLight ? selIconRes : iconRes);
        // colorRes and selColorRes are colour resource ids, resolved through the view's resources.
        titleView.setTextColor(rootView.getResources().getColor(highLight ? selColorRes : colorRes));
    }

    public boolean isBigIcon() {
        return bigIcon;
    }

    public void setBigIcon(boolean bigIcon) {
        this.bigIcon = bigIcon;
        float scale = bigIcon ? BIG_ICON_SCALE : 1f;
        // Grows upwards from its bottom middle, into the room above it, so the title stays.
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        // Before the first layout the width and height are 0, so the layout params' sizes are used
        // instead.
        float w = iconView.getWidth() > 0 ? iconView.getWidth() : (lp != null ? lp.width : 0);
        float h = iconView.getHeight() > 0 ? iconView.getHeight() : (lp != null ? lp.height : 0);
        // The pivot is at the bottom centre. For a 40 by 40 icon it is (20, 40), so at 1.3 the
        // icon grows 12 pixels upward and 6 to each side.
        iconView.setPivotX(w / 2f);
        iconView.setPivotY(h);
        iconView.setScaleX(scale);
        iconView.setScaleY(scale);
    }

    public boolean isRedDotShown() {
        return redDotView.getVisibility() == View.VISIBLE;
    }

    public void showRedDot(boolean show) {
        redDotView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
