/*
 * Binds the four view fields the fragment's onCreated and setupPager read. The constructor lets
 * the base binding work first, then fills them, and unbind() clears them after the base unbinding.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment_ViewBinding;

/**
 * Binds the player pager, the two indicator images and the control bar onto the fragment. The same
 * four fields must be nulled again in unbind().
 */
public class AudioPlayerFragmentV2_ViewBinding<T extends AudioPlayerFragmentV2> extends BaseFragment_ViewBinding<T> {
  @UiThread
  public AudioPlayerFragmentV2_ViewBinding(T target, View source) {
    super(target, source);

    // Each lookup throws, naming the field in its message, if the id is missing from the layout or
    // the view has another type. This way setupPager and onCreated never see a null view here.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.ivIndicator0 = Utils.findRequiredViewAsType(source, R.id.ivIndicator0, "field 'ivIndicator0'", ImageView.class);
    target.ivIndicator1 = Utils.findRequiredViewAsType(source, R.id.ivIndicator1, "field 'ivIndicator1'", ImageView.class);
    target.llControlBar = Utils.findRequiredViewAsType(source, R.id.llControlBar, "field 'llControlBar'", LinearLayout.class);
  }

  /**
   * Keep this.target in a local first, so the fields can still be cleared whatever super.unbind()
   * does to it.
   */
  @Override public void unbind() {
    T target = this.target;
    super.unbind();

    target.mViewPager = null;
    target.ivIndicator0 = null;
    target.ivIndicator1 = null;
    target.llControlBar = null;
  }
}
