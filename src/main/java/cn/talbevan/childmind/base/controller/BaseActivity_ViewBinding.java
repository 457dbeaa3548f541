/*
 * Binding for BaseActivity's frame. The constructor looks up the frame's required views by id,
 * stores them in the activity's public fields, and wires the back and retry buttons to
 * onClickNavBack and onRetry. unbind clears the same fields and listeners. It runs from
 * BaseActivity's ButterKnife.bind(this), once the frame is the window content.
 */
package cn.talbevan.childmind.base.controller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.view.LoadingStateView;
import cn.talbevan.childmind.base.view.TopNavBarView;

/**
 * Binds the base frame of BaseActivity: the nav bar and its back button, the state tip and its
 * retry button, and the mask and dialog layers.
 */
public class BaseActivity_ViewBinding<T extends BaseActivity> implements Unbinder {
  protected T target;

  private View navBackView;

  private View retryView;

  @UiThread
  public BaseActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or holds another type, so every frame
    // layout must contain all four views.
    target.topNavBarView = Utils.findRequiredViewAsType(source, R.id.base_nav_bar, "field 'topNavBarView'", TopNavBarView.class);
    target.loadingStateView = Utils.findRequiredViewAsType(source, R.id.base_loading_tip, "field 'loadingStateView'", LoadingStateView.class);
    target.rootMastView = Utils.findRequiredViewAsType(source, R.id.root_mast_view, "field 'rootMastView'", FrameLayout.class);
    target.rootDialogFl = Utils.findRequiredViewAsType(source, R.id.root_dialog_view, "field 'rootDialogFl'", FrameLayout.class);

    // Taken from the bound views rather than by id, so a tab's own nav bar or tip inside the
    // content is never picked up.
    navBackView = target.topNavBarView.navBackView;
    // DebouncingOnClickListener lets one click through until the main thread has moved on, so a
    // quick double tap goes back only once.
    navBackView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNavBack();
      }
    });
    retryView = target.loadingStateView.retryView;
    // Debounced the same way, so a double tap calls onRetry once.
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
    // A second unbind throws; the target is dropped first so that the fields below are cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topNavBarView = null;
    target.loadingStateView = null;
    target.rootMastView = null;
    target.rootDialogFl = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // classes.
    navBackView.setOnClickListener(null);
    navBackView = null;
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
