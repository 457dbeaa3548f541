/*
 * Binds the helper's two views found under a source view, and routes clicks on the prompt button
 * to onClickBaikeAction through a debouncing listener. Required lookups fail fast if a view id is
 * absent. unbind clears the fields and the listener, and a second call throws.
 */
package cn.talbevan.childmind.main.controller.animationDetail.view;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;

public class BaikeCardHelper_ViewBinding<T extends BaikeCardHelper> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener after target.baikeBtn has been cleared.
   */
  private View viewBaikeBtn;

  @UiThread
  public BaikeCardHelper_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.baikeFullParentView = Utils.findRequiredViewAsType(source, R.id.animation_full_baike_view, "field 'baikeFullParentView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.animation_full_baike_btn, "field 'baikeBtn' and method 'onClickBaikeAction'");
    target.baikeBtn = view;
    viewBaikeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBaikeAction();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.baikeFullParentView = null;
    target.baikeBtn = null;

    viewBaikeBtn.setOnClickListener(null);
    viewBaikeBtn = null;

    this.target = null;
  }
}
