/*
 * Looks up the required EditText with id tvSongWord when constructed, after the base binding runs.
 * In unbind it clears that field after the base unbind.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment_ViewBinding;

public class LrcFragment_ViewBinding<T extends LrcFragment> extends BaseFragment_ViewBinding<T> {
  @UiThread
  public LrcFragment_ViewBinding(T target, View source) {
    super(target, source);

    // Fails at bind time if the layout has no such view or it is not an EditText.
    target.tvSongWord = Utils.findRequiredViewAsType(source, R.id.tvSongWord, "field 'tvSongWord'", EditText.class);
  }

  @Override public void unbind() {
    T target = this.target;
    super.unbind();

    target.tvSongWord = null;
  }
}
