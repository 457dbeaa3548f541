/*
 * Binds HomePageActivity's tab layout and view pager to their views in the layout, and sends
 * clicks on root_dialog_view to onClickSplashLoadingView through a debouncing listener. unbind
 * clears both fields and removes that listener.
 */
package cn.talbevan.childmind.main.controller.root;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity_ViewBinding;
import cn.talbevan.childmind.base.view.BaseViewPager;

public class HomePageActivity_ViewBinding<T extends HomePageActivity> extends BaseActivity_ViewBinding<T> {
	/**
	 * Kept so that unbind can remove the click listener set on it.
	 */
	private View rootDialogView;

	@UiThread
	public HomePageActivity_ViewBinding(final T target, View source) {
		super(target, source);
		// Butter Knife's findRequiredViewAsType throws if the view is missing or has a different
		// type.
		target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.home_tabLayout, "field 'mTabLayout'", TabLayout.class);
		target.mViewPager = Utils.findRequiredViewAsType(source, R.id.home_viewPager, "field 'mViewPager'", BaseViewPager.class);

		rootDialogView = Utils.findRequiredView(source, R.id.root_dialog_view, "method 'onClickSplashLoadingView'");
		rootDialogView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickSplashLoadingView();
			}
		});
	}

	@Override
	public void unbind() {
		T target = (T) this.target;

		super.unbind();
		target.mTabLayout = null;
		target.mViewPager = null;

		rootDialogView.setOnClickListener(null);
		rootDialogView = null;
	}
}
