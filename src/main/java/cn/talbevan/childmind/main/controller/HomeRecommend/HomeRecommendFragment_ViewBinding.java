/*
 * Binds HomeRecommendFragment's annotated view fields by resource ID and wires the
 * navbar_right_action click to onClickSearch, then undoes both in unbind. The constructor runs the
 * base binding first, then fills each field with ButterKnife's findRequiredViewAsType, which
 * throws with the quoted field name if a view is missing or has the wrong type.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment_ViewBinding;
import cn.talbevan.utils.view.GifMovieView;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

public class HomeRecommendFragment_ViewBinding<T extends HomeRecommendFragment> extends BaseFragment_ViewBinding<T> {
    /**
     * Kept only so unbind can detach the click listener it set.
     */
    private View navRightActionView;

    @UiThread
    public HomeRecommendFragment_ViewBinding(final T target, View source) {
        super(target, source);

        View view;

        target.contentView = Utils.findRequiredViewAsType(source, R.id.home_ptr_content, "field 'contentView'", PtrRecyclerView.class);
        target.ivMusic = Utils.findRequiredViewAsType(source, R.id.ivMusic, "field 'ivMusic'", ImageView.class);
        target.llMusicBar = Utils.findRequiredViewAsType(source, R.id.llMusicBar, "field 'llMusicBar'", LinearLayout.class);
        target.tvBarTitle = Utils.findRequiredViewAsType(source, R.id.tvBarTitle, "field 'tvBarTitle'", TextView.class);
        target.ivBarPlay = Utils.findRequiredViewAsType(source, R.id.ivBarPlay, "field 'ivBarPlay'", ImageView.class);
        target.ivBarNext = Utils.findRequiredViewAsType(source, R.id.ivBarNext, "field 'ivBarNext'", ImageView.class);
        target.ivBarMode = Utils.findRequiredViewAsType(source, R.id.ivBarPlayMode, "field 'ivBarMode'", ImageView.class);
        target.ivBarTime = Utils.findRequiredViewAsType(source, R.id.ivBarTime, "field 'ivBarTime'", ImageView.class);
        target.ivStatePause = Utils.findRequiredViewAsType(source, R.id.ivStatePause, "field 'ivStatePause'", ImageView.class);
        target.ivStatePlay = Utils.findRequiredViewAsType(source, R.id.ivStatePlay, "field 'ivStatePlay'", GifMovieView.class);

        view = Utils.findRequiredView(source, R.id.navbar_right_action, "method 'onClickSearch'");
        navRightActionView = view;
        // The debouncing listener drops taps that arrive in quick succession, so onClickSearch
        // runs once per burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSearch(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Read into a local before super.unbind so the fields below can still be cleared whatever
        // the base class does with its reference.
        T target = this.target;
        super.unbind();

        target.contentView = null;
        target.ivMusic = null;
        target.llMusicBar = null;
        target.tvBarTitle = null;
        target.ivBarPlay = null;
        target.ivBarNext = null;
        target.ivBarMode = null;
        target.ivBarTime = null;
        target.ivStatePause = null;
        target.ivStatePlay = null;

        // Removing the listener stops it from calling back into a fragment whose views have been
        // released.
        navRightActionView.setOnClickListener(null);
        navRightActionView = null;
    }
}
