/*
 * Every page's view is built the same way. onCreateView inflates the shared frame, asks the
 * subclass for its content through onCreateContentView, places that content in fragment_content
 * and binds the fields. onViewCreated then lets the page set itself up and applies the bars. Each
 * flag the page sets is read at a fixed point, so it must be set before that point. The state-tip
 * helpers do nothing while loadingStateView is null.
 */
package cn.talbevan.childmind.base.controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.view.LoadingStateView;
import cn.talbevan.childmind.base.view.TopNavBarView;
import cn.talbevan.utils.NetworkUtils;

/**
 * Base of the app's tabs and pages. Its view is the base frame (layout base_fragment_frame): the
 * nav bar topNavBarView (no back button), the info bar topInfoBarView ("no network"), and the
 * content from onCreateContentView with the state tip over it.
 *
 * Order: onCreateContentView, ButterKnife binding, onCreated (the page sets itself up, and may set
 * enableNavBar / enableInfoBar there), then the bars are shown as asked and isReady is set. The
 * info bar shows while there is no network; a page that listens for connectivity changes keeps it
 * in step itself.
 */
public abstract class BaseFragment extends Fragment {

    /** Shows the nav bar; set it in onCreated. */
    protected boolean enableNavBar = false;
    /** Shows the "no network" bar while offline; set it in onCreated. */
    protected boolean enableInfoBar = false;
    /** A transparent page background instead of the plain one; set it in onCreateContentView. */
    protected boolean translucentBg = false;
    /** For the page's own use: a request is pending. */
    protected boolean isLoading = false;
    /** The page's views exist and onCreated has run. */
    protected boolean isReady = false;

    /**
     * Kept from onCreateView so the page can inflate more views later.
     */
    protected LayoutInflater mInflater;

    public TopNavBarView topNavBarView;
    public View topInfoBarView;
    public LoadingStateView loadingStateView;

    /**
     * container is the frame's content FrameLayout. Inflate against it without attaching, because
     * the base adds the returned view itself; returning null means the page has no content.
     */
    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * The page sets itself up; its views are bound.
     */
    protected void onCreated() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        View frame = inflater.inflate(R.layout.base_fragment_frame, container, false);
        FrameLayout contentContainer = (FrameLayout) frame.findViewById(R.id.fragment_content);
        View content = onCreateContentView(inflater, contentContainer, savedInstanceState);
        // A null content leaves only the bars and the tip in the frame.
        if (content != null) {
            // Params from inflating against the container are kept; a view built in code without
            // params fills the area.
            ViewGroup.LayoutParams params = content.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Under the state tip, which is the container's last child.
            contentContainer.addView(content, 0, params);
        }
        // Read right after onCreateContentView, so setting translucentBg any later has no effect.
        if (translucentBg) {
            frame.setBackgroundColor(Color.TRANSPARENT);
            View tip = frame.findViewById(R.id.fragment_loading_tip);
            tip.setBackgroundColor(Color.TRANSPARENT);
        }
        // Binds after the content is in the frame, so the page's own bound fields inside it are
        // found as well.
        ButterKnife.bind(this, frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreated runs before applyBars, so enableNavBar and enableInfoBar set there take
        // effect.
        onCreated();
        applyBars();
        // Set last, so a check of isReady only passes once setup and bars are done.
        isReady = true;
    }

    private void applyBars() {
        if (topNavBarView != null) {
            topNavBarView.setVisibility(enableNavBar ? View.VISIBLE : View.GONE);
        }
        if (topInfoBarView != null) {
            // For example, enableInfoBar true while offline shows the bar; being online, or the
            // flag being false, hides it.
            topInfoBarView.setVisibility(enableInfoBar && !NetworkUtils.isNetworkAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so callbacks arriving during teardown already see false.
        isReady = false;
        super.onDestroyView();
    }

    /**
     * True once the page is going away: no activity, the activity finishing, or the page being
     * removed.
     */
    public boolean isFinishing() {
        Activity activity = getActivity();
        // Any one of the four conditions makes the result true; isDetached covers a detach()
        // without removal.
        return activity == null || activity.isFinishing() || isRemoving() || isDetached();
    }

    /**
     * Called by the retry button of the state tip. The base only hides the tip; pages override it
     * to load again.
     */
    public void onRetry() {
        // Unlike BaseActivity.onRetry, which shows the spinner, this base clears the tip.
        hideLoadingStateTip();
    }

    public void showLoadingStateLoading() {
        // Null until onCreateView has bound the frame.
        if (loadingStateView != null) loadingStateView.showLoading();
    }

    /** The data could not be loaded: error tip with retry. */
    public void showDataErrorStateTip() {
        if (loadingStateView != null) loadingStateView.showError(getString(R.string.base_data_error_text));
    }

    /** Nothing to show: the text, or a default text for null. */
    public void showLoadingStateEmpty(String text) {
        if (loadingStateView != null) loadingStateView.showEmpty(text);
    }

    public void hideLoadingStateTip() {
        if (loadingStateView != null) loadingStateView.hide();
    }
}
