/*
 * Drives the controls from playback events. The constructor registers this object as the progress,
 * completion and error listener of the video view's ListenerManager, and as the change listener of
 * both seek bars, so controlView's children must already be bound. Each player callback goes
 * through runOnMain before it touches a view. The dragging flag is true between the start and the
 * stop of a drag, and it keeps progress callbacks from moving the bars under the finger.
 * Completion and error states are handed on to AnimationActivity (saveWatchProgress,
 * onClickPlayNext, pausePlayback) and to VideoControlView.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import cn.talbevan.baseplayer.BasePlayer;
import cn.talbevan.baseplayer.ListenerManager;
import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.childmind.main.controller.animationDetail.view.VideoControlView;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.utils.DateUtils;

/**
 * Joins the video view's listener manager to the controls: progress moves the seek bars and
 * times, a drag seeks, the end plays the next chapter, an error or a stall shows the loading error
 * whose button reconnects. The players may call from their own threads; everything is done on the
 * main thread.
 */
public class PlaybackController implements BasePlayer.OnProgressListener, BasePlayer.CompletionListener,
        BasePlayer.ErrorListener, SeekBar.OnSeekBarChangeListener {

    private final AnimationActivity activity;
    private final ShellVideoView videoView;
    private final VideoControlView controlView;
    /**
     * The handler is bound to the main looper, so tasks posted to it run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This flag is written only by the seek bar touch callbacks, which both run on the main
     * thread.
     */
    private boolean dragging = false;

    public PlaybackController(AnimationActivity activity, ShellVideoView videoView, VideoControlView controlView) {
        this.activity = activity;
        this.videoView = videoView;
        this.controlView = controlView;

        ListenerManager listenerManager = videoView.getListenManager();
        listenerManager.setOnProgressListener(this);
        listenerManager.setOnCompletionListener(this);
        listenerManager.setOnErrorListener(this);

        controlView.seekTimeBar.setOnSeekBarChangeListener(this);
        controlView.fullSeekTimeBar.setOnSeekBarChangeListener(this);
    }

    private void runOnMain(Runnable task) {
        // A call already on the main thread runs at once, which keeps its order with other UI
        // work; a call from any other thread is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    @Override
    public void onProgress(final int currentPosition, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showProgress(currentPosition, duration);
            }
        });
    }

    void showProgress(int position, int duration) {
        // A duration of 0 or less, as before the media is prepared, leaves the bars and times
        // untouched and the loading view still showing.
        if (activity.isFinishing() || duration <= 0) {
            return;
        }
        controlView.hideLoading();
        // The max is set only when the duration changes. For example, the first callback with
        // duration 120000 sets both bars to 120000 and repositions the cards, because their places
        // depend on the max; later callbacks with the same duration skip this.
        boolean newMax = controlView.seekTimeBar.getMax() != duration;
        if (newMax) {
            controlView.seekTimeBar.setMax(duration);
            controlView.fullSeekTimeBar.setMax(duration);
            controlView.resourcePanel.updateCardPositions();
        }
        // During a drag only the thumb follows the finger; the next callback after the drag ends
        // brings the bars back to the player's position.
        if (!dragging) {
            controlView.seekTimeBar.setProgress(position);
            controlView.fullSeekTimeBar.setProgress(position);
            controlView.setTimes(position, duration);
        }

        // The parent's time limit is checked while the picture runs.
        if (controlView.playLockShown || !DateUtils.canPlay()) {
            // Because playLockShown stays true until the parent unlocks, every later progress
            // callback repeats this step, so playback that restarts is paused again.
            controlView.setFullScreen(true);
            controlView.showPlayLock();
        }
    }

    @Override
    public void onCompletion() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // Both bars jump to their max, because the last progress callback may have come
                // before the very end.
                controlView.seekTimeBar.setProgress(controlView.seekTimeBar.getMax());
                controlView.fullSeekTimeBar.setProgress(controlView.fullSeekTimeBar.getMax());
                // Progress is saved before onClickPlayNext switches the current chapter.
                activity.saveWatchProgress();
                UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_VIDEO);
                // This is the same condition that enables fullNextBtn in
                // VideoControlView.refreshInfo, so playback moves on by itself exactly when the
                // next button is enabled.
                if (activity.hasNextChapter() || (activity.serialType == 2 && activity.hasChapters())) {
                    // The view argument is null because no button was tapped.
                    activity.onClickPlayNext(null);
                } else {
                    // The last chapter: the cover again, a tap on play starts it over.
                    activity.pausePlayback();
                    controlView.animationCoverView.setVisibility(android.view.View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onError(int what, int extra) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // Playback is paused before the error view appears, so the player does not keep
                // running behind it.
                activity.pausePlayback();
                controlView.showLoadingError();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the time labels here; when showProgress moves the bars from code, it
        // sets the times itself.
        if (fromUser) {
            controlView.setTimes(progress, seekBar.getMax());
        }
        // The cards follow the full-screen bar, which moves with the other one.
        if (seekBar == controlView.fullSeekTimeBar) {
            // Changes that come from setProgress in showProgress and onStopTrackingTouch also
            // reach the cards, with fromUser false.
            controlView.resourcePanel.onSeekBarProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While this flag is set, showProgress stops moving the bars and the time labels.
        dragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The flag is cleared first, so the next progress callback updates the bars again.
        dragging = false;
        int position = seekBar.getProgress();
        // Both bars take the released position, so the portrait and full-screen bars agree
        // whichever one was dragged.
        controlView.seekTimeBar.setProgress(position);
        controlView.fullSeekTimeBar.setProgress(position);
        // A max of 0 (after VideoControlView.reset, before the first progress callback) means no
        // duration is known yet, so nothing seeks.
        if (seekBar.getMax() > 0) {
            videoView.seekTo(position);
            // showPlayingState shows the loading view while the player is not yet playing, for
            // example while it buffers after the seek.
            controlView.showPlayingState();
        }
    }
}
