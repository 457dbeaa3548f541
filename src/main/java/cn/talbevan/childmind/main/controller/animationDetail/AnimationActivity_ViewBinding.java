package cn.talbevan.childmind.main.controller.animationDetail;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity_ViewBinding;
import cn.talbevan.childmind.main.controller.animationDetail.view.VideoControlView;

/**
 * Binds four views and nine click targets. The three play buttons share onClickPlay, and the three
 * close buttons share onClickClose.
 */
public class AnimationActivity_ViewBinding<T extends AnimationActivity> extends BaseActivity_ViewBinding<T> {
    private View target1;

    private View target2;

    private View target3;

    private View target4;

    private View target5;

    private View target6;

    private View target7;

    private View target8;

    private View target9;

    @UiThread
    public AnimationActivity_ViewBinding(final T target, View source) {
        super(target, source);

        // findRequiredView throws if the id is missing from the layout, so every id here must
        // exist in the inflated view.
        target.detailOpenView = Utils.findRequiredView(source, R.id.detail_open_view, "field 'detailOpenView'");
        target.videoControlView = Utils.findRequiredViewAsType(source, R.id.animation_control_rl, "field 'videoControlView'", VideoControlView.class);
        target.contentVideoView = Utils.findRequiredViewAsType(source, R.id.contentVideoView, "field 'contentVideoView'", ShellVideoView.class);
        target.openVideoView = Utils.findRequiredViewAsType(source, R.id.openVideoView, "field 'openVideoView'", ShellVideoView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.animation_startPlay, "method 'onClickPlay'");
        target1 = view;
        // DebouncingOnClickListener drops a click that follows another bound click before the next
        // frame, so a double tap cannot pause and resume at once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_startBtn, "method 'onClickPlay'");
        target2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.cover_start_play, "method 'onClickPlay'");
        target3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlay(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_cover_img, "method 'onClickCover'");
        target4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCover(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_loading_btn, "method 'onReConnectVideo'");
        target5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReConnectVideo();
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_nextBtn, "method 'onClickPlayNext'");
        target6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPlayNext(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_vertical_close, "method 'onClickClose'");
        target7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_full_close, "method 'onClickClose'");
        target8 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.animation_cover_close, "method 'onClickClose'");
        target9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The local keeps the target for the rest of the method, after super.unbind() has run.
        T target = this.target;

        super.unbind();

        target.detailOpenView = null;
        target.videoControlView = null;
        target.contentVideoView = null;
        target.openVideoView = null;

        // Clearing listeners and fields stops the views and the activity from holding each other
        // after unbinding.
        target1.setOnClickListener(null);

        target1 = null;

        target2.setOnClickListener(null);

        target2 = null;

        target3.setOnClickListener(null);

        target3 = null;

        target4.setOnClickListener(null);

        target4 = null;

        target5.setOnClickListener(null);

        target5 = null;

        target6.setOnClickListener(null);

        target6 = null;

        target7.setOnClickListener(null);

        target7 = null;

        target8.setOnClickListener(null);

        target8 = null;

        target9.setOnClickListener(null);

        target9 = null;
    }
}
