/*
 * Connects the layout to AnimationActivity: it looks up four required views and stores them in the
 * activity's fields, then attaches debouncing click listeners to nine buttons, each forwarding to
 * the matching activity handler. Several buttons share a handler: three call onClickPlay and three
 * call onClickClose. unbind reverses all of this by clearing the fields and detaching every
 * listener, so the activity is not reached through the views afterward.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity_ViewBinding;
import cn.talbevan.childmind.main.controller.animationDetail.view.VideoControlView;

public class AnimationActivity_ViewBinding<T extends AnimationActivity> extends BaseActivity_ViewBinding<T> {
    /**
     * Each clicked view is kept so unbind can remove its listener; one field per button, since
     * views sharing a handler are still separate views.
     */
    private View viewStartPlay;

    private View viewFullStartBtn;

    private View viewCoverStartPlay;

    private View viewCoverImg;

    private View viewLoadingBtn;

    private View viewFullNextBtn;

    private View viewVerticalClose;

    private View viewFullClose;

    private View viewCoverClose;

    @UiThread
    public AnimationActivity_ViewBinding(final T target, View source) {
        super(target, source);

        // The required-view lookups throw when an id is absent from the layout; the description
        // string names the field or method in that error.
        target.detailOpenView = Utils.findRequiredView(source, R.id.detail_open_view, "field 'detailOpenView'");
        target.videoControlView = Utils.findRequiredViewAsType(source, R.id.animation_control_rl, "field 'videoControlView'", VideoControlView.class);
        target.contentVideoView = Utils.findRequiredViewAsType(source, R.id.contentVideoView, "field 'contentVideoView'", ShellVideoView.class);
        target.openVideoView = Utils.findRequiredViewAsType(source, R.id.openVideoView, "field 'openVideoView'", ShellVideoView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.animation_startPlay, "method 'onClickPlay'");
        viewStartPlay = view;
        // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap does not
        // toggle play and pause twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_startBtn, "method 'onClickPlay'");
        viewFullStartBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.cover_start_play, "method 'onClickPlay'");
        viewCoverStartPlay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_cover_img, "method 'onClickCover'");
        viewCoverImg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCover(p0);
            }
        });
        // Unlike the other handlers, onReConnectVideo takes no view, so the clicked view is not
        // passed on.
        view = Utils.findRequiredView(source, R.id.animation_loading_btn, "method 'onReConnectVideo'");
        viewLoadingBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReConnectVideo();
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_nextBtn, "method 'onClickPlayNext'");
        viewFullNextBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlayNext(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_vertical_close, "method 'onClickClose'");
        viewVerticalClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_close, "method 'onClickClose'");
        viewFullClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_cover_close, "method 'onClickClose'");
        viewCoverClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is read into a local first, then the superclass unbinds, and only then are
        // this class's fields and listeners cleared through the local.
        T target = this.target;

        super.unbind();

        target.detailOpenView = null;
        target.videoControlView = null;
        target.contentVideoView = null;
        target.openVideoView = null;

        // Removing each listener drops the view's reference back to the activity before the field
        // holding the view is cleared.
        viewStartPlay.setOnClickListener(null);

        viewStartPlay = null;

        viewFullStartBtn.setOnClickListener(null);

        viewFullStartBtn = null;

        viewCoverStartPlay.setOnClickListener(null);

        viewCoverStartPlay = null;

        viewCoverImg.setOnClickListener(null);

        viewCoverImg = null;

        viewLoadingBtn.setOnClickListener(null);

        viewLoadingBtn = null;

        viewFullNextBtn.setOnClickListener(null);

        viewFullNextBtn = null;

        viewVerticalClose.setOnClickListener(null);

        viewVerticalClose = null;

        viewFullClose.setOnClickListener(null);

        viewFullClose = null;

        viewCoverClose.setOnClickListener(null);

        viewCoverClose = null;
    }
}
