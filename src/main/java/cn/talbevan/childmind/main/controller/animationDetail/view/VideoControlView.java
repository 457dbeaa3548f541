/*
 * Holds the cartoon player's controls. It inflates layout_video_control into itself, and
 * attachActivity must run after the public view fields are bound and before any other method,
 * because it creates resourcePanel and the recommendation adapter and sets the listeners. The
 * flags playing, fullScreen, controlHidden, playLockShown and locked decide what setHideControl
 * shows. A main-thread handler hides the controls HIDE_DELAY after the last interaction, but only
 * while playing. AnimationActivity and PlaybackController call the show methods, and the panel
 * buttons call back into the activity for favourite, download, share and playback. destroy must
 * run when the screen goes away, to drop pending tasks.
 */
package cn.talbevan.childmind.main.controller.animationDetail.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.main.controller.animationDetail.AnimationActivity;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.HorizontalAdapter;
import cn.talbevan.childmind.main.dialog.DialogHelper;
import cn.talbevan.childmind.main.dialog.ParentUnlockDialog;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.view.ColorImageButton;

/**
 * The cartoon screen's player controls: the portrait bar (play, times, seek bar, full screen),
 * the full-screen bars (title, close, play, next, seek bar with the baike markers, lock, and the
 * action panel with recommendations, favourite, download, share and the parent's time limit), the
 * cover shown before playing, the loading / error view and the parent's play lock. Its children
 * come from layout_video_control; VideoControlView_ViewBinding binds them.
 */
public class VideoControlView extends RelativeLayout {

    /**
     * This is the number of milliseconds passed to postDelayed, so the controls hide 5 seconds
     * after the last interaction.
     */
    static final int HIDE_DELAY = 5000;

    public AnimationActivity activity;
    public BaikeCardHelper resourcePanel;

    /**
     * This flag is set only by showPlayingState and cleared only by showPausedState; scheduleHide
     * and hideTask read it.
     */
    public boolean playing;
    public boolean fullScreen;
    public boolean controlHidden;
    /**
     * While this flag is true, hideTask never hides the controls, and
     * PlaybackController.showProgress shows the lock again on every progress callback.
     */
    public boolean playLockShown;
    /**
     * In full screen this flag keeps the info and bottom bars hidden whatever setHideControl is
     * asked, leaving only lockBtn.
     */
    public boolean locked;

    public ViewGroup verticalView;
    public ViewGroup fullScreenView;
    public ViewGroup fullScreenInfoView;
    public ColorImageButton changeScreenBtn;
    public TextView alertMsgText;
    public TextView currentTime;
    public TextView totalTime;
    public TextView fullTotalTime;
    public TextView fullCurrentTime;
    public TextView fullTitleView;
    public SeekBar seekTimeBar;
    public SeekBar fullSeekTimeBar;
    public View fullActionView;
    public RecyclerView fullRecyclerView;
    public ColorImageButton playBtn;
    public ColorImageButton fullPlayBtn;
    public ColorImageButton fullNextBtn;
    public View animationCoverView;
    public ImageView coverImgView;
    public ColorImageButton coverStartPlay;
    public ColorImageButton lockBtn;
    public ColorImageButton parentUnlockBtn;
    public ColorImageButton fullActionFavBtn;
    public ColorImageButton fullDownloadBtn;
    public ViewGroup loadingView;
    public View loadingIcon;
    public View loadingError;
    public View fullBottomView;
    public ImageView ivHelp;
    public RelativeLayout rlGestureSet;
    public ImageView ivSet;
    public SeekBar sbSet;

    private HorizontalAdapter recommendAdapter;
    private TextView recommendTitle;
    /**
     * Every pending hide goes through this handler, so removeCallbacks in scheduleHide,
     * showPausedState and destroy can cancel it.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // The state is checked again when the task runs, so a pause or a play lock within the
            // delay keeps the controls visible.
            if (playing && !playLockShown) {
                setHideControl(true);
            }
        }
    };

    public VideoControlView(Context context) {
        this(context, null);
    }

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view itself, so its children are direct descendants
        // found by their ids.
        inflate(context, R.layout.layout_video_control, this);
    }

    public void attachActivity(AnimationActivity activity) {
        this.activity = activity;
        // resourcePanel is created here; reset and destroy use it, so attachActivity must come
        // first.
        resourcePanel = new BaikeCardHelper(this);

        recommendTitle = (TextView) findViewById(R.id.animation_full_recommend_title);
        // The activity serves as both the inflater context and the click and selection listener of
        // the panel adapter.
        recommendAdapter = new HorizontalAdapter(activity, activity);
        fullRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        fullRecyclerView.setAdapter(recommendAdapter);

        // A tap on the picture shows or hides the controls; while locked only the lock button shows.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the controls also restarts the hide countdown inside setHideControl.
                setHideControl(!controlHidden);
            }
        });
        parentUnlockBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showParentUnlockDialog(getContext(), new ParentUnlockDialog.ParentUnlockListener() {
                    @Override
                    public void onUnlocked() {
                        // The parent lets the child watch on: the watch time counts from 0 again.
                        DataCenter.getInstance().cleanParentLockTime();
                        // The lock is cleared before playback restarts; otherwise the first
                        // progress callback would see playLockShown and pause again.
                        hidePlayLock();
                        VideoControlView.this.activity.playCurrentChapter();
                    }
                });
            }
        });
        sbSet.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The volume is written only for drags, so setProgress in onClickHelp never writes
                // the value back. Flag 0 means the system volume UI is not shown.
                AudioManager audioManager = getAudioManager();
                if (fromUser && audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The controls stay visible for as long as the volume bar is being dragged.
                hideHandler.removeCallbacks(hideTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The 5-second countdown starts again when the drag ends.
                scheduleHide();
            }
        });
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Back to the state before a chapter plays: no times, no progress, no cards, the cover.
     */
    public void reset() {
        // Progress is reset before max, and max 0 makes PlaybackController treat the next duration
        // as new (repositioning the cards) and skip seeking until it arrives.
        seekTimeBar.setProgress(0);
        seekTimeBar.setMax(0);
        fullSeekTimeBar.setProgress(0);
        fullSeekTimeBar.setMax(0);
        setTimes(0, 0);
        resourcePanel.reset();
        hideLoading();
        fullActionView.setVisibility(View.GONE);
        animationCoverView.setVisibility(View.VISIBLE);
    }

    /**
     * Both the portrait labels and the full-screen labels are written, so the two modes always
     * show the same times.
     */
    public void setTimes(int position, int duration) {
        String pos = cn.talbevan.baseplayer.BasePlayer.formatTime(position);
        String dur = cn.talbevan.baseplayer.BasePlayer.formatTime(duration);
        currentTime.setText(pos);
        fullCurrentTime.setText(pos);
        totalTime.setText(dur);
        fullTotalTime.setText(dur);
    }

    /**
     * The serial is loaded: the chosen chapter's cover and play button, its info and the
     * recommendations.
     */
    public void onDataLoaded() {
        // Only the cover image changes here. If a chapter is already playing, showPlayingState has
        // hidden the cover and it stays hidden.
        ChapterItem chapter = activity.currentChapter;
        if (chapter != null) {
            GlideHelper.display(coverImgView, chapter.getCover());
        }
        if (!playing) {
            animationCoverView.setVisibility(View.VISIBLE);
        }
        refreshInfo();
    }

    /**
     * Title, favourite, download state, next button and the recommendation panel.
     */
    public void refreshInfo() {
        SerialDetail serial = activity.serialDetail;
        ChapterItem chapter = activity.currentChapter;
        // The title comes from the current chapter, then from the serial, and is empty if neither
        // is loaded.
        String title = chapter != null ? chapter.getTitle() : (serial != null ? serial.getTitle() : "");
        fullTitleView.setText(title);
        alertMsgText.setText(title);

        boolean fav;
        // When serialType is 2, the favourite state comes from the chapter; otherwise it comes
        // from the serial. Only the value 1 counts as favourite.
        if (activity.serialType == 2) {
            fav = chapter != null && chapter.isFav == 1;
        } else {
            fav = serial != null && serial.isFav == 1;
        }
        fullActionFavBtn.setSelected(fav);
        fullDownloadBtn.setSelected(chapter != null && chapter.downState == 1);
        // The condition matches PlaybackController.onCompletion, so the button is enabled exactly
        // when finishing a chapter would play the next one.
        fullNextBtn.setEnabled(activity.hasNextChapter() || (activity.serialType == 2 && activity.hasChapters()));

        recommendTitle.setText(activity.getRecommendTitle());
        // The recommendations are read from the activity again on every refresh; the panel keeps
        // no copy of its own.
        recommendAdapter.setItems(activity.getRecommendItems());
    }

    /**
     * Full screen: the picture fills the screen in landscape and the page below is hidden.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        activity.contentVideoView.setScreenMode(fullScreen ? 2 : 1);
        verticalView.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        fullScreenView.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        // If the page view is absent, only the player's own views change.
        View page = activity.findViewById(R.id.detail_animation_fl);
        if (page != null) {
            page.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        }
        changeScreenBtn.setSelected(fullScreen);
        // The action panel closes on every switch; the volume panel closes only when leaving full
        // screen.
        fullActionView.setVisibility(View.GONE);
        if (!fullScreen) {
            rlGestureSet.setVisibility(View.GONE);
        }
        // The controls are shown in the new mode and the hide countdown restarts.
        setHideControl(false);
        // The markers are placed once the bar has its new width.
        post(new Runnable() {
            @Override
            public void run() {
                if (resourcePanel != null) {
                    resourcePanel.updateCardPositions();
                }
            }
        });
    }

    public void showPlayingState() {
        playing = true;
        playBtn.setSelected(true);
        fullPlayBtn.setSelected(true);
        animationCoverView.setVisibility(View.GONE);
        // The loading view shows while the player has been asked to play but is not yet running;
        // the first progress callback hides it.
        if (!activity.contentVideoView.isPlayerPlaying()) {
            showLoading();
        }
        scheduleHide();
    }

    public void showPausedState() {
        playing = false;
        playBtn.setSelected(false);
        fullPlayBtn.setSelected(false);
        hideLoading();
        // Any pending hide is cancelled, so paused controls stay on screen.
        hideHandler.removeCallbacks(hideTask);
        setHideControl(false);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.VISIBLE);
        // The spinner replaces an error view that may have been showing.
        loadingError.setVisibility(View.GONE);
    }

    public void hideLoading() {
        // The whole container is hidden, which covers both the spinner and the error.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The picture stopped (error or stall): the message with its reconnect button.
     */
    public void showLoadingError() {
        loadingView.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.GONE);
        loadingError.setVisibility(View.VISIBLE);
        // The controls are shown so the error is seen, and they stay visible while playback is
        // stopped.
        setHideControl(false);
    }

    /**
     * The parent's time is up: playback stops until the parent unlocks it.
     */
    public void showPlayLock() {
        playLockShown = true;
        parentUnlockBtn.setVisibility(View.VISIBLE);
        // Playback is paused if it has been requested but has not started yet, as well as when it
        // is running.
        if (activity.contentVideoView.isPlayRequested() || playing) {
            activity.pausePlayback();
        }
        setHideControl(false);
    }

    public void hidePlayLock() {
        playLockShown = false;
        // Hiding the lock does not resume playback; the unlock listener calls playCurrentChapter
        // for that.
        parentUnlockBtn.setVisibility(View.GONE);
    }

    public void setHideControl(boolean hide) {
        controlHidden = hide;
        int visibility = hide ? View.GONE : View.VISIBLE;
        // In full screen, locked overrides hide: with locked true and hide false, only lockBtn is
        // visible.
        if (fullScreen) {
            fullScreenInfoView.setVisibility(locked ? View.GONE : visibility);
            fullBottomView.setVisibility(locked ? View.GONE : visibility);
            lockBtn.setVisibility(visibility);
            // Hiding the controls also closes the action and volume panels, so they never stay on
            // screen without the bars.
            if (hide) {
                fullActionView.setVisibility(View.GONE);
                rlGestureSet.setVisibility(View.GONE);
            }
        } else {
            verticalView.setVisibility(visibility);
        }
        // Only showing the controls starts a countdown; hiding them leaves nothing pending.
        if (!hide) {
            scheduleHide();
        }
    }

    private void scheduleHide() {
        // The old task is removed first, so at most one hide is ever pending. When not playing,
        // nothing is posted.
        hideHandler.removeCallbacks(hideTask);
        if (playing) {
            hideHandler.postDelayed(hideTask, HIDE_DELAY);
        }
    }

    /**
     * The panel buttons are told apart by view id; any other id changes nothing but still restarts
     * the countdown.
     */
    public void onClickPanelBtn(View v) {
        switch (v.getId()) {
        case R.id.animation_changeScreen:
            setFullScreen(!fullScreen);
            break;
        case R.id.animation_full_action_fav:
            activity.toggleFavorite();
            break;
        case R.id.animation_full_action_download:
            activity.downloadOrOpenDetail();
            break;
        case R.id.animation_full_action:
            // The panel reloads its title and items from the activity each time it opens.
            if (fullActionView.getVisibility() == View.VISIBLE) {
                fullActionView.setVisibility(View.GONE);
            } else {
                recommendTitle.setText(activity.getRecommendTitle());
                recommendAdapter.setItems(activity.getRecommendItems());
                fullActionView.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.animation_full_action_share:
            activity.showShareDialog();
            break;
        }
        scheduleHide();
    }

    /**
     * Locks the screen in full screen: the bars and the turning with the sensor stay off until
     * unlocked.
     */
    public void onClickLockBtn() {
        locked = !locked;
        lockBtn.setSelected(locked);
        // Setting orientationLocked on the video view stops it from turning with the sensor while
        // the screen is locked.
        activity.contentVideoView.orientationLocked = locked;
        setHideControl(false);
    }

    /**
     * Shows or hides the volume bar.
     */
    public void onClickHelp(View v) {
        if (rlGestureSet.getVisibility() == View.VISIBLE) {
            rlGestureSet.setVisibility(View.GONE);
        } else {
            AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                // The bar's range and position come from the music stream just before it is shown,
                // so a volume changed elsewhere shows correctly.
                sbSet.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbSet.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            rlGestureSet.setVisibility(View.VISIBLE);
        }
        scheduleHide();
    }

    /**
     * The parent's daily watch limit, behind the parent check.
     */
    public void onClickParentTime() {
        // Playback is paused before the parent check opens.
        activity.pauseIfPlaying();
        DialogHelper.showParentUnlockDialog(getContext(), new ParentUnlockDialog.ParentUnlockListener() {
            @Override
            public void onUnlocked() {
                showParentTimeChoice();
            }
        });
    }

    void showParentTimeChoice() {
        // The minutes and the names are matched by index; which selects from both arrays, and 0
        // pairs with the first name.
        final int[] minutes = {0, 15, 30, 60};
        final String[] names = {"不限制", "15分钟", "30分钟", "60分钟"};
        new AlertDialog.Builder(getContext())
                .setTitle("观看时间限制")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new limit is saved and the watch time is reset, so the limit counts
                        // from the moment of the choice.
                        SPF.setParentLockLimit(minutes[which]);
                        DataCenter.getInstance().cleanParentLockTime();
                        ToastHelper.show("观看时间：" + names[which]);
                    }
                })
                .show();
    }

    public void destroy() {
        // All pending tasks are removed, including hideTask and the card helper's tasks, so none
        // run after the screen is gone.
        hideHandler.removeCallbacksAndMessages(null);
        if (resourcePanel != null) {
            resourcePanel.handler.removeCallbacksAndMessages(null);
        }
    }
}
