/*
 * Connects a VideoControlView's view fields to the children of a source view by resource id, wires
 * eight debounced click handlers, and undoes both on unbind. The constructor looks up each
 * required view, casts it to the field's declared type and assigns it into the target. For each
 * clickable view it also keeps its own reference, so the listener can be removed later. Clicks are
 * forwarded to the target's onClickPanelBtn, onClickLockBtn, onClickHelp or onClickParentTime.
 * unbind may run only once after construction: it nulls the target fields, detaches every listener
 * and then drops the target.
 */
package cn.talbevan.childmind.main.controller.animationDetail.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talbevan.childmind.R;
import cn.talbevan.utils.view.ColorImageButton;

public class VideoControlView_ViewBinding<T extends VideoControlView> implements Unbinder {
  /**
   * The bound object, set by the constructor and nulled at the end of unbind; a null here means
   * the bindings are already cleared, and a second unbind then throws.
   */
  protected T target;

  /**
   * Each view that receives a click handler is held in its own field like this one, so unbind can
   * remove that listener even after the target's fields are nulled.
   */
  private View viewChangeScreen;

  private View viewLock;

  private View viewFav;

  private View viewDownload;

  private View viewHelp;

  /**
   * The full-action, share and parent-time views have no field on the target, so this reference
   * and the two below are the only ones kept for them, and they are used only to clear their
   * listeners.
   */
  private View viewFullAction;

  private View viewShare;

  private View viewParentTime;

  @UiThread
  public VideoControlView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.verticalView = Utils.findRequiredViewAsType(source, R.id.animation_vertical_view, "field 'verticalView'", ViewGroup.class);
    target.fullScreenView = Utils.findRequiredViewAsType(source, R.id.animation_fullscreen_view, "field 'fullScreenView'", ViewGroup.class);
    target.fullScreenInfoView = Utils.findRequiredViewAsType(source, R.id.animation_fullscreen_info_view, "field 'fullScreenInfoView'", ViewGroup.class);
    // This button both fills a field and receives clicks, so the found view is first cast into the
    // target field and then kept in viewChangeScreen for unbind.
    view = Utils.findRequiredView(source, R.id.animation_changeScreen, "field 'changeScreenBtn' and method 'onClickPanelBtn'");
    target.changeScreenBtn = Utils.castView(view, R.id.animation_changeScreen, "field 'changeScreenBtn'", ColorImageButton.class);
    viewChangeScreen = view;
    // The debouncing listener drops further clicks until the current one has been handed off on
    // the main thread, so a quick double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Several buttons share onClickPanelBtn; the target tells them apart by the view passed
        // in.
        target.onClickPanelBtn(v);
      }
    });
    target.alertMsgText = Utils.findRequiredViewAsType(source, R.id.animation_title_msg, "field 'alertMsgText'", TextView.class);
    target.currentTime = Utils.findRequiredViewAsType(source, R.id.animation_currentTime, "field 'currentTime'", TextView.class);
    target.totalTime = Utils.findRequiredViewAsType(source, R.id.animation_totalTime, "field 'totalTime'", TextView.class);
    target.fullTotalTime = Utils.findRequiredViewAsType(source, R.id.animation_full_totalTime, "field 'fullTotalTime'", TextView.class);
    target.fullCurrentTime = Utils.findRequiredViewAsType(source, R.id.animation_full_currentTime, "field 'fullCurrentTime'", TextView.class);
    target.fullTitleView = Utils.findRequiredViewAsType(source, R.id.animation_full_title, "field 'fullTitleView'", TextView.class);
    target.seekTimeBar = Utils.findRequiredViewAsType(source, R.id.animation_seekBar, "field 'seekTimeBar'", SeekBar.class);
    target.fullSeekTimeBar = Utils.findRequiredViewAsType(source, R.id.animation_full_seekBar, "field 'fullSeekTimeBar'", SeekBar.class);
    // Bound as a plain View with no cast, as are animationCoverView, loadingIcon, loadingError and
    // fullBottomView, so any view type at these ids is accepted.
    target.fullActionView = Utils.findRequiredView(source, R.id.animation_full_actionView, "field 'fullActionView'");
    target.fullRecyclerView = Utils.findRequiredViewAsType(source, R.id.animation_full_recycler_view, "field 'fullRecyclerView'", RecyclerView.class);
    target.playBtn = Utils.findRequiredViewAsType(source, R.id.animation_startPlay, "field 'playBtn'", ColorImageButton.class);
    target.fullPlayBtn = Utils.findRequiredViewAsType(source, R.id.animation_full_startBtn, "field 'fullPlayBtn'", ColorImageButton.class);
    target.fullNextBtn = Utils.findRequiredViewAsType(source, R.id.animation_full_nextBtn, "field 'fullNextBtn'", ColorImageButton.class);
    target.animationCoverView = Utils.findRequiredView(source, R.id.animation_cover_view, "field 'animationCoverView'");
    target.coverImgView = Utils.findRequiredViewAsType(source, R.id.animation_cover_img, "field 'coverImgView'", ImageView.class);
    target.coverStartPlay = Utils.findRequiredViewAsType(source, R.id.cover_start_play, "field 'coverStartPlay'", ColorImageButton.class);
    view = Utils.findRequiredView(source, R.id.animation_lock_btn, "field 'lockBtn' and method 'onClickLockBtn'");
    target.lockBtn = Utils.castView(view, R.id.animation_lock_btn, "field 'lockBtn'", ColorImageButton.class);
    viewLock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onClickLockBtn takes no argument, so the clicked view is not passed on.
        target.onClickLockBtn();
      }
    });
    target.parentUnlockBtn = Utils.findRequiredViewAsType(source, R.id.animation_parent_unlock_btn, "field 'parentUnlockBtn'", ColorImageButton.class);
    view = Utils.findRequiredView(source, R.id.animation_full_action_fav, "field 'fullActionFavBtn' and method 'onClickPanelBtn'");
    target.fullActionFavBtn = Utils.castView(view, R.id.animation_full_action_fav, "field 'fullActionFavBtn'", ColorImageButton.class);
    viewFav = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPanelBtn(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.animation_full_action_download, "field 'fullDownloadBtn' and method 'onClickPanelBtn'");
    target.fullDownloadBtn = Utils.castView(view, R.id.animation_full_action_download, "field 'fullDownloadBtn'", ColorImageButton.class);
    viewDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPanelBtn(v);
      }
    });
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.animation_loading, "field 'loadingView'", ViewGroup.class);
    target.loadingIcon = Utils.findRequiredView(source, R.id.animation_loading_icon, "field 'loadingIcon'");
    target.loadingError = Utils.findRequiredView(source, R.id.animation_loading_info, "field 'loadingError'");
    target.fullBottomView = Utils.findRequiredView(source, R.id.animation_full_bottom_view, "field 'fullBottomView'");
    view = Utils.findRequiredView(source, R.id.iv_help, "field 'ivHelp' and method 'onClickHelp'");
    target.ivHelp = Utils.castView(view, R.id.iv_help, "field 'ivHelp'", ImageView.class);
    viewHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHelp(v);
      }
    });
    target.rlGestureSet = Utils.findRequiredViewAsType(source, R.id.rlGestureSet, "field 'rlGestureSet'", RelativeLayout.class);
    target.ivSet = Utils.findRequiredViewAsType(source, R.id.ivSet, "field 'ivSet'", ImageView.class);
    target.sbSet = Utils.findRequiredViewAsType(source, R.id.sbSet, "field 'sbSet'", SeekBar.class);
    // This view gets only a click handler; the error text names just the method because no target
    // field receives it.
    view = Utils.findRequiredView(source, R.id.animation_full_action, "method 'onClickPanelBtn'");
    viewFullAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPanelBtn(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.animation_full_action_share, "method 'onClickPanelBtn'");
    viewShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPanelBtn(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.animation_full_action_time, "method 'onClickParentTime'");
    viewParentTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Like onClickLockBtn, onClickParentTime is called without the clicked view.
        target.onClickParentTime();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.verticalView = null;
    target.fullScreenView = null;
    target.fullScreenInfoView = null;
    target.changeScreenBtn = null;
    target.alertMsgText = null;
    target.currentTime = null;
    target.totalTime = null;
    target.fullTotalTime = null;
    target.fullCurrentTime = null;
    target.fullTitleView = null;
    target.seekTimeBar = null;
    target.fullSeekTimeBar = null;
    target.fullActionView = null;
    target.fullRecyclerView = null;
    target.playBtn = null;
    target.fullPlayBtn = null;
    target.fullNextBtn = null;
    target.animationCoverView = null;
    target.coverImgView = null;
    target.coverStartPlay = null;
    target.lockBtn = null;
    target.parentUnlockBtn = null;
    target.fullActionFavBtn = null;
    target.fullDownloadBtn = null;
    target.loadingView = null;
    target.loadingIcon = null;
    target.loadingError = null;
    target.fullBottomView = null;
    target.ivHelp = null;
    target.rlGestureSet = null;
    target.ivSet = null;
    target.sbSet = null;

    // Removing each listener also releases the anonymous listener's captured target, so the views
    // no longer keep the target reachable.
    viewChangeScreen.setOnClickListener(null);
    viewChangeScreen = null;
    viewLock.setOnClickListener(null);
    viewLock = null;
    viewFav.setOnClickListener(null);
    viewFav = null;
    viewDownload.setOnClickListener(null);
    viewDownload = null;
    viewHelp.setOnClickListener(null);
    viewHelp = null;
    viewFullAction.setOnClickListener(null);
    viewFullAction = null;
    viewShare.setOnClickListener(null);
    viewShare = null;
    viewParentTime.setOnClickListener(null);
    viewParentTime = null;

    this.target = null;
  }
}
