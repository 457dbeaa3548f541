/*
 * A Butter Knife binding. Its constructor looks up the required R.id.listView view as a
 * PtrListView and stores it in the fragment's mPtrListView. unbind runs the base unbind first and
 * then clears that field.
 */
package cn.talbevan.childmind.main.controller.favorite;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment_ViewBinding;
import cn.talbevan.utils.view.ptr.PtrListView;

public class AnimationFragment_ViewBinding<T extends AnimationFragment> extends BaseFragment_ViewBinding<T> {
  @UiThread
  public AnimationFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.mPtrListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mPtrListView'", PtrListView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mPtrListView = null;
  }
}
