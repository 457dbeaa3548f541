/*
 * Binds an AgeAdapter.ItemViewHolder to an inflated item_filter row. The constructor finds the
 * required icon and title views and stores them in the holder, throwing if either is missing;
 * unbind clears them.
 */
package cn.talbevan.childmind.main.controller.Popup;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;

public class AgeAdapter$ItemViewHolder_ViewBinding<T extends AgeAdapter.ItemViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public AgeAdapter$ItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.item_filter_icon, "field 'icon'", ImageView.class);
    target.titile = Utils.findRequiredViewAsType(source, R.id.item_filter_text, "field 'titile'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.icon = null;
    target.titile = null;

    this.target = null;
  }
}
