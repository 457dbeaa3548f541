/*
 * Every screen's content is wrapped in one shared frame. Both setContentView paths inflate the
 * frame, place the content in its base_content container, hand the frame to the platform, then
 * bind the fields and apply the nav bar. The frame's views reach the public fields only through
 * the binding, so they are null before setContentView, and the show and hide helpers check for
 * that. Two flags may be set in either order relative to setContentView: translucentStatus, which
 * attachFrame applies when set early, and enableNavBar, applied at binding and again in
 * onPostCreate.
 */
package cn.talbevan.childmind.base.controller;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.view.LoadingStateView;
import cn.talbevan.childmind.base.view.TopNavBarView;
import cn.talbevan.childmind.model.info.DeviceInfo;

/**
 * Base of the app's screens. setContentView puts the screen's layout into the base frame
 * (layout base_activity_frame):
 * - the nav bar topNavBarView on top, shown when enableNavBar is set (before setContentView, or
 *   at the latest by the end of onCreate); its back button goes back;
 * - the content, with the state tip over it: showLoadingStateLoading, showDataErrorStateTip /
 *   showLoadingStateDataWarning (with a retry button that calls onRetry), showLoadingStateEmpty,
 *   hideLoadingStateTip;
 * - rootMastView (R.id.root_mast_view), a full-screen layer for guides and masks, hidden;
 * - rootDialogFl (R.id.root_dialog_view), a full-screen layer on top for the splash, hidden.
 * Then it binds the screen's views with ButterKnife, so they are ready right after the call.
 */
public class BaseActivity extends FragmentActivity {

    /** Shows the nav bar. Off by default. */
    protected boolean enableNavBar = false;

    /**
     * Filled by ButterKnife.bind in attachFrame from the frame's ids; null before setContentView.
     */
    public TopNavBarView topNavBarView;
    public FrameLayout rootDialogFl;
    public FrameLayout rootMastView;
    public LoadingStateView loadingStateView;

    /**
     * Remembered so that a frame built after setTranslucentStatus still keeps its column clear of
     * the status bar.
     */
    private boolean translucentStatus;
    /**
     * The frame's base_column view, the part that keeps clear of the status bar; null until the
     * first setContentView.
     */
    private View frameColumn;

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup frame = inflateFrame();
        FrameLayout container = (FrameLayout) frame.findViewById(R.id.base_content);
        // Inflated against the container without attaching it, so the layout root's attributes
        // become FrameLayout params and are kept.
        View content = getLayoutInflater().inflate(layoutResID, container, false);
        attachFrame(frame, container, content, content.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        // A view passed without params fills the whole content area.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup frame = inflateFrame();
        FrameLayout container = (FrameLayout) frame.findViewById(R.id.base_content);
        attachFrame(frame, container, view, params);
    }

    private ViewGroup inflateFrame() {
        // Inflated with no parent; the frame becomes the window content only in attachFrame.
        return (ViewGroup) getLayoutInflater().inflate(R.layout.base_activity_frame, null);
    }

    private void attachFrame(ViewGroup frame, FrameLayout container, View content, ViewGroup.LayoutParams params) {
        // The content goes under the state tip, which is the container's last child.
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Added at the end instead, the content would draw over the tip and its retry button.
        container.addView(content, 0, params);
        frameColumn = frame.findViewById(R.id.base_column);
        // Applies a setTranslucentStatus call that came before the frame existed.
        frameColumn.setFitsSystemWindows(translucentStatus);
        // The frame must be the window content before binding, so that ButterKnife finds its ids.
        super.setContentView(frame);

        // ButterKnife uses the binding of the runtime class; BaseActivity_ViewBinding fills the
        // frame's fields and wires its buttons.
        ButterKnife.bind(this);
        // Covers screens that set enableNavBar before calling setContentView.
        applyNavBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen may set enableNavBar after setContentView; it is applied again here.
        applyNavBar();
    }

    private void applyNavBar() {
        // Null when setContentView was never called.
        if (topNavBarView != null) {
            topNavBarView.setVisibility(enableNavBar ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws the screen under a translucent status bar (KitKat and later, not on Meizu). The screen's
     * column keeps clear of the bar; the splash and mask layers cover the whole screen.
     */
    public void setTranslucentStatus() {
        // Earlier releases have no translucent status flag, and devices that DeviceInfo.isMeizu
        // reports are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !DeviceInfo.isMeizu()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            translucentStatus = true;
            // Null before setContentView, in which case attachFrame applies the flag later;
            // afterwards the insets are requested again so the column is laid out clear of the bar
            // right away.
            if (frameColumn != null) {
                frameColumn.setFitsSystemWindows(true);
                ViewCompat.requestApplyInsets(frameColumn);
            }
        }
    }

    /** The nav bar's back button. */
    public void onClickNavBack() {
        onBackPressed();
    }

    /**
     * Called by the retry button of the state tip. The base shows the spinner; screens override it
     * to load again (calling super keeps the spinner).
     */
    public void onRetry() {
        // Unlike BaseFragment.onRetry, which hides the tip, this base leaves the spinner showing
        // until the screen calls another show or hide method.
        showLoadingStateLoading();
    }

    public void showLoadingStateLoading() {
        // The null checks cover calls made before setContentView and after unbind.
        if (loadingStateView != null) loadingStateView.showLoading();
    }

    /** The data could not be loaded: error tip with retry. */
    public void showDataErrorStateTip() {
        if (loadingStateView != null) loadingStateView.showError(getString(R.string.base_data_error_text));
    }

    /** The network failed: warning tip with retry. */
    public void showLoadingStateDataWarning() {
        if (loadingStateView != null) loadingStateView.showError(getString(R.string.base_data_warning_text));
    }

    /** Nothing to show: the text, or a default text for null. */
    public void showLoadingStateEmpty(String text) {
        if (loadingStateView != null) loadingStateView.showEmpty(text);
    }

    public void hideLoadingStateTip() {
        if (loadingStateView != null) loadingStateView.hide();
    }
}
