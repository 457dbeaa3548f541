/*
 * Binding for BaseFragment's frame. The constructor fills the three frame fields by id, hides the
 * nav bar's back button and wires retry to onRetry; unbind clears them again. It runs through
 * ButterKnife.bind(this, frame) in BaseFragment.onCreateView.
 */
package cn.talbevan.childmind.base.controller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.view.LoadingStateView;
import cn.talbevan.childmind.base.view.TopNavBarView;

/**
 * Binds the base frame of BaseFragment: the nav bar, the info bar and the state tip with its retry
 * button.
 */
public class BaseFragment_ViewBinding<T extends BaseFragment> implements Unbinder {
  protected T target;

  private View retryView;

  @UiThread
  public BaseFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.topNavBarView = Utils.findRequiredViewAsType(source, R.id.fragment_nav_bar, "field 'topNavBarView'", TopNavBarView.class);
    // The info bar is only shown or hidden, so it is bound as a plain View.
    target.topInfoBarView = Utils.findRequiredView(source, R.id.fragment_info_bar, "field 'topInfoBarView'");
    target.loadingStateView = Utils.findRequiredViewAsType(source, R.id.fragment_loading_tip, "field 'loadingStateView'", LoadingStateView.class);

    // The page's nav bar has no back button: the tab host or the screen around it goes back.
    target.topNavBarView.navBackView.setVisibility(View.GONE);

    retryView = target.loadingStateView.retryView;
    // Debounced, so a quick double tap retries only once.
    retryView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetry();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topNavBarView = null;
    target.topInfoBarView = null;
    target.loadingStateView = null;

    // Drops the listener, which holds the fragment.
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
