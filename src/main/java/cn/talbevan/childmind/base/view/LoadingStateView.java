/*
 * Each show method sets every child's visibility itself and then shows the container, so any state
 * can follow any other without a reset; hide only hides the container. The child fields are filled
 * from the layout in onFinishInflate. The base bindings read them and wire retryView to the
 * screen's or page's onRetry.
 */
package cn.talbevan.childmind.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.StringUtils;

/**
 * The state tip laid over a screen's or tab's content (layout base_loading_state): a spinner while
 * loading, an icon with a text and a retry button after a failure, or a text when there is nothing
 * to show. While shown it covers the content and takes its touches.
 */
public class LoadingStateView extends FrameLayout {
    /**
     * Public so that the bindings and screens can reach the children; null until onFinishInflate.
     */
    public ProgressBar progressView;
    public ImageView iconView;
    public TextView textView;
    public TextView retryView;

    public LoadingStateView(Context context) {
        super(context);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The show methods use these fields without null checks, so the layout must contain all
        // four ids.
        progressView = (ProgressBar) findViewById(R.id.loading_state_progress);
        iconView = (ImageView) findViewById(R.id.loading_state_icon);
        textView = (TextView) findViewById(R.id.loading_state_text);
        retryView = (TextView) findViewById(R.id.loading_state_retry);
        // Touches on the tip must not reach the content under it.
        setClickable(true);
    }

    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        // The text is set each time because showError and showEmpty replace it.
        textView.setText(R.string.base_loading_text);
        textView.setVisibility(View.VISIBLE);
        // Retry is hidden while loading, so onRetry cannot fire during a load.
        retryView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * A failure: the error icon, the text and the retry button.
     */
    public void showError(String text) {
        progressView.setVisibility(View.GONE);
        // The icon is set for each state because showEmpty uses the same ImageView.
        iconView.setImageResource(R.drawable.base_state_error);
        iconView.setVisibility(View.VISIBLE);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        // This is the only state with retry; its click reaches onRetry through the binding.
        retryView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Nothing to show: the empty icon and the text (the default text when it is empty).
     */
    public void showEmpty(String text) {
        progressView.setVisibility(View.GONE);
        iconView.setImageResource(R.drawable.base_state_empty);
        iconView.setVisibility(View.VISIBLE);
        // For example, null or "" shows base_empty_text, and any other text is shown as given.
        if (StringUtils.isEmpty(text)) {
            textView.setText(R.string.base_empty_text);
        } else {
            textView.setText(text);
        }
        textView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The children keep their last state; the next show call resets them.
        setVisibility(View.GONE);
    }
}
