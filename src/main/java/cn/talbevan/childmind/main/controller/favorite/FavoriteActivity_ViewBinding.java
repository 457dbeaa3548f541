/*
 * A Butter Knife binding for FavoriteActivity. After the base binding, its constructor finds the
 * required R.id.viewPager and R.id.tabLayout views, casts them to ViewPager and TabLayout, and
 * stores them in the activity. unbind calls the base unbind first and then sets both fields to
 * null.
 */
package cn.talbevan.childmind.main.controller.favorite;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity_ViewBinding;

public class FavoriteActivity_ViewBinding<T extends FavoriteActivity> extends BaseActivity_ViewBinding<T> {
  @UiThread
  public FavoriteActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'mTabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mViewPager = null;
    target.mTabLayout = null;
  }
}
