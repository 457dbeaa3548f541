/*
 * Adds AudioActivity's ivMask view to the base activity bindings, binding it after the base
 * constructor and clearing it after the base unbind.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity_ViewBinding;

public class AudioActivity_ViewBinding<T extends AudioActivity> extends BaseActivity_ViewBinding<T> {
  @UiThread
  public AudioActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.ivMask = Utils.findRequiredViewAsType(source, R.id.ivMask, "field 'ivMask'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The local copy keeps the target available for the ivMask step after the base unbind has run.
    T target = this.target;

    super.unbind();

    target.ivMask = null;
  }
}
