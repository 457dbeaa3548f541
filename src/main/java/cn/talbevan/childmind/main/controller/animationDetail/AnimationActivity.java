/*
 * Hosts the animation detail screen: it loads a serial through the main fragment, picks a chapter,
 * resolves its play URL and drives the ShellVideoView through startPlayback and pausePlayback,
 * while VideoControlView mirrors the state. The shared fields serialDetail, chapterList,
 * currentChapter and lastRecord tie these steps together. loadSerial clears them before each new
 * load, so onSerialLoaded starts from a blank chapter choice. Every pause saves watch progress
 * through RecordDbHelper. Lifecycle callbacks, phone-call notifications and window focus work
 * together through resumeOnFocus and interruptedByCall so playback can resume after an
 * interruption.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.base.controller.ChapterSelectionListener;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.main.controller.ContentList.AlbumAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.HorizontalAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.SerialAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.view.VideoControlView;
import cn.talbevan.childmind.main.dialog.DialogHelper;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.GameItem;
import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.JsonObj.Content.SerialRecommend;
import cn.talbevan.childmind.model.JsonObj.ContentList.SerialItem;
import cn.talbevan.childmind.model.data.ContentDataProvider;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.childmind.model.record.Record;
import cn.talbevan.childmind.model.record.RecordDbHelper;
import cn.talbevan.utils.DateUtils;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.view.infiniteScroll.BaseDataItem;

import java.util.ArrayList;

/**
 * 动画详情页面
 */
public class AnimationActivity extends BaseActivity implements ChapterSelectionListener, AlbumAdapter.AlbumItemClickListener,
        HorizontalAdapter.HorizontalItemClickListener, SerialAdapter.SerialItemClickListener, NotificationObserver {
    public SerialDetail serialDetail;
    public ChapterList chapterList;
    public SerialRecommend serialRecommend;
    public int serialType;
    public ChapterItem currentChapter;
    public String serialId;
    public String setId;
    /**
     * Resume point for the serial; startPlayback seeks to its position only when the chapter being
     * started has the same id.
     */
    public Record lastRecord;
    @BindView(R.id.contentVideoView)
    public ShellVideoView contentVideoView;
    @BindView(R.id.openVideoView)
    public ShellVideoView openVideoView;
    @BindView(R.id.animation_control_rl)
    public VideoControlView videoControlView;
    AnimationMainFragment mainFragment;
    AnimationSerialFragment serialFragment;
    @BindView(R.id.detail_open_view)
    public View detailOpenView;
    /**
     * Set once the user confirms the mobile-data dialog; nothing in this class resets it, so it
     * stays in force for this activity's lifetime, across later loadSerial calls too.
     */
    boolean mobileWarningAccepted = false;
    /**
     * Cleared on every chapter change so that the first successful play of each chapter switches
     * to full screen once.
     */
    boolean fullScreenShown = false;
    /**
     * Read from the intent; in this mode the player starts full screen and the close buttons
     * always exit instead of leaving full screen.
     */
    boolean tvMode = false;
    /**
     * Set when a ringing call pauses a playing video; the idle call state then restarts playback,
     * and startPlayback clears the flag.
     */
    boolean interruptedByCall;
    /**
     * Tells onWindowFocusChanged to restart playback when focus returns after onPause or
     * pauseIfPlaying stopped an active video.
     */
    boolean resumeOnFocus;
    /**
     * Wall-clock start of the current viewing session; 0 means no session, so saveWatchProgress
     * logs watch time only once per session.
     */
    private long playStartTime;
    private PlaybackController playbackController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = false;
        serialType = getIntent().getIntExtra("serialType", 0);
        tvMode = getIntent().getBooleanExtra("tvMode", false);
        setContentView(R.layout.activity_detail_animation);
        // The control view and playback controller are set up before the fragments are created,
        // and both exist before loadSerial runs, because loadSerial resets videoControlView and
        // calls mainFragment.
        ButterKnife.bind(videoControlView);
        initVideoControl();
        initFragments();
        DataCenter.getInstance().cleanParentLockTime();

        NotificationCenter.register(this, "Notif_State_Changed");
        if (tvMode) {
            videoControlView.setFullScreen(true);
        }
        loadSerial(getIntent().getStringExtra("serialID"), getIntent().getStringExtra("setID"));
    }

    public void loadSerial(String serialID, String setID) {
        // Pausing first saves progress for the chapter that is still current, before the fields
        // below are cleared.
        pausePlayback();
        contentVideoView.release();
        serialDetail = null;
        chapterList = null;
        currentChapter = null;
        serialRecommend = null;

        serialId = serialID;
        setId = setID;

        showMainFragment();

        videoControlView.reset();
        mainFragment.loadData();
    }

    public void exitPlayer() {
        contentVideoView.setBackgroundColor(0xff000000);
        saveWatchProgress();
        finish();
    }

    /**
     * The null check keeps a single PlaybackController even if this is called more than once.
     */
    public void initVideoControl() {
        videoControlView.attachActivity(this);

        if (playbackController == null) {
            playbackController = new PlaybackController(this, contentVideoView, videoControlView);
        }
    }

    public void initFragments() {
        mainFragment = new AnimationMainFragment();
        serialFragment = new AnimationSerialFragment();
    }

    public void showMainFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.detail_animation_fl, mainFragment);
        transaction.commit();
    }

    public void showSerialFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.detail_animation_fl, serialFragment);
        transaction.commit();
    }

    /**
     * Chapter choice order: an explicit setId from the intent, otherwise the last watched chapter
     * from the record database, otherwise the first item. Ids are compared case-insensitively and
     * items with an empty contentID are skipped. Example: setId empty, last record chapter "A12",
     * list holding "a11" and "a12" selects "a12". Requires serialDetail and chapterList to be set.
     */
    public void onSerialLoaded() {
        if (!StringUtils.isEmpty(serialDetail.alertMsg)) {
            ToastHelper.show(serialDetail.alertMsg);
        }
        lastRecord = RecordDbHelper.getLastRecordBySerialId(serialDetail.serialID);
        chapterList.refreshItemDownState();

        if (chapterList.items.size() > 0) {
            if (StringUtils.isEmpty(setId) && lastRecord != null) {
                setId = lastRecord.getChapterId();
            }

            if (!StringUtils.isEmpty(setId)) {
                for (ChapterItem item : chapterList.items) {
                    if (StringUtils.isEmpty(item.contentID)) {
                        continue;
                    }
                    if (setId.equalsIgnoreCase(item.contentID)) {
                        selectChapter(item);
                        break;
                    }
                }
            }

            // Reached when no id was known or no item matched, so the first chapter is the
            // fallback.
            if (currentChapter == null) {
                selectChapter(chapterList.items.get(0));
            }
        }
        videoControlView.onDataLoaded();
    }

    public void saveWatchProgress() {
        // A seek bar maximum of 0 or less means no duration is known yet, so there is nothing
        // worth recording.
        if (currentChapter == null || videoControlView.seekTimeBar.getMax() <= 0) {
            return;
        }
        if (playStartTime > 0) {
            // Elapsed whole seconds are appended directly after the fixed prefix, e.g. 90500 ms
            // gives 90. Resetting playStartTime stops the same session from being logged twice.
            UserBehavior.writeBehavorior("9800" + (System.currentTimeMillis() - playStartTime) / 1000 + "|" +
                    currentChapter.contentID + "|" + serialDetail.serialID);
            UserBehavior.upload();
            playStartTime = 0;
        }
        RecordDbHelper.saveRecord(serialType, serialDetail, chapterList, currentChapter, (int) contentVideoView.getCurrentPosition(), (int) contentVideoView.getDuration());
    }

    /**
     * With serialType 2, progress is saved for the outgoing chapter before currentChapter changes,
     * and lastRecord is dropped so the new chapter does not seek to the old resume point. Choosing
     * the current chapter again only refreshes the info panel.
     */
    public void selectChapter(ChapterItem chapter) {
        if (serialType == 2) {
            lastRecord = null;
            saveWatchProgress();
        }
        if (currentChapter != chapter) {
            currentChapter = chapter;

            mainFragment.refresh(2);
            serialFragment.refreshList();
            contentVideoView.release();
            videoControlView.reset();
            fullScreenShown = false;
        }
        videoControlView.refreshInfo();
    }

    public void requestResourceUrl() {
        // The id is captured so that a late response for a chapter the user has since left is
        // dropped inside the callback.
        final String contentId = currentChapter.contentID;
        ContentDataProvider.getResourceURL(serialDetail.serialID, contentId, serialDetail.serialType, new ContentDataProvider.ResourceListener() {
            @Override
            public void onResult(ResourceDetail resourceDetail, String error) {
                if (isFinishing() || currentChapter == null || !contentId.equalsIgnoreCase(currentChapter.contentID)) {
                    return;
                }

                if (resourceDetail != null) {
                    currentChapter.resourceDetail = resourceDetail;
                    // The URL is only used to start playback if the control still shows the
                    // playing state, i.e. the user has not paused while waiting.
                    if (videoControlView.playing) {
                        playCurrentChapter();
                    }
                } else {
                    // If the network lookup fails, a resource built from a downloaded copy of the
                    // chapter is tried before the error is shown.
                    ResourceDetail resDetail = ResourceDetail.createResourceDetailByDownloadItem(contentId);
                    if (resDetail != null) {
                        currentChapter.resourceDetail = resDetail;
                        if (videoControlView.playing) {
                            playCurrentChapter();
                        }
                    } else {
                        ToastHelper.showNetworkError("获取数据失败");
                        pausePlayback();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contentVideoView.release();
        videoControlView.destroy();
        NotificationCenter.unregister(this, "Notif_State_Changed");
    }

    /**
     * Cancel only dismisses, leaving playback stopped; confirm records acceptance and retries
     * playCurrentChapter, which then skips this dialog.
     */
    public void showMobileDataDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_base);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_base_title);
        title.setText("温馨提示");
        TextView desc = (TextView) dialog.findViewById(R.id.dialog_base_desc);
        desc.setTextSize(14);
        desc.setGravity(Gravity.CENTER);
        desc.setText("当前为移动网络，是否继续播放?");
        View cancel = dialog.findViewById(R.id.dialog_base_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_base_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mobileWarningAccepted = true;
                playCurrentChapter();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Checks run in order: mobile-data warning, no network, unresolved URL (fetched
     * asynchronously, then replayed from the callback), invalid URL, and finally playback.
     * Chapters with downState 1 skip both network checks.
     */
    public void playCurrentChapter() {
        if (currentChapter != null) {
            if (!mobileWarningAccepted && NetworkUtils.isMobileNet() && currentChapter.downState != 1) {
                showMobileDataDialog();
            } else if (currentChapter.downState != 1 && !NetworkUtils.isNetworkAvailable()) {
                ToastHelper.showNetworkError(null);
            } else if (currentChapter.resourceDetail == null) {
                videoControlView.showPlayingState();
                requestResourceUrl();
            } else {
                videoControlView.resourcePanel.setResourceDetail(currentChapter.resourceDetail);
                String playUri = currentChapter.resourceDetail.getResourceLiveUrl();
                if (playUri == null) {
                    ToastHelper.showNetworkError("播放地址无效");
                    pausePlayback();
                } else {
                    // The path is set again only when the player is not ready or holds a different
                    // URI, so resuming the same chapter does not reload it.
                    if (!contentVideoView.isReady() || !contentVideoView.isCurrentUri(playUri)) {
                        contentVideoView.setVideoPath(playUri);
                    }
                    startPlayback();
                    if (!fullScreenShown) {
                        fullScreenShown = true;
                        videoControlView.setFullScreen(true);
                    }

                    // When DateUtils.canPlay() is false, playback has still been started above,
                    // but the view is forced full screen with the play lock shown over it.
                    if (!DateUtils.canPlay()) {
                        videoControlView.setFullScreen(true);
                        videoControlView.showPlayLock();
                    } else if (videoControlView.playLockShown) {
                        videoControlView.hidePlayLock();
                    }
                }
            }
        }
    }

    @OnClick({R.id.animation_startPlay, R.id.animation_full_startBtn, R.id.cover_start_play})
    public void onClickPlay(View view) {
        if (videoControlView.playing) {
            pausePlayback();
        } else {
            playCurrentChapter();
        }
    }

    @OnClick(R.id.animation_cover_img)
    public void onClickCover(View view) {
    }

    @OnClick(R.id.animation_loading_btn)
    public void onReConnectVideo() {
        playCurrentChapter();
        videoControlView.setHideControl(true);
    }

    /**
     * pausePlayback saves progress before the record is read back, so lastRecord holds the
     * position just left.
     */
    public void showSerialDialog() {
        if (videoControlView.playing) {
            pausePlayback();
        }
        lastRecord = RecordDbHelper.getLastRecordBySerialId(serialDetail.serialID);
        contentVideoView.release();
    }

    public void startPlayback() {
        videoControlView.showPlayingState();
        // Only the first start of a session stamps the time; resumes keep the original start until
        // saveWatchProgress resets it to 0.
        if (playStartTime == 0) {
            playStartTime = System.currentTimeMillis();
        }
        if (lastRecord != null && currentChapter != null && currentChapter.contentID.equalsIgnoreCase(lastRecord.getChapterId())) {
            contentVideoView.setSeekWhenPrepared((int) lastRecord.getPosition());
        }
        // Starting happens only once the player is ready. Both resume flags are cleared because
        // the interruption is over.
        if (contentVideoView.isReady()) {
            resumeOnFocus = false;
            interruptedByCall = false;
            contentVideoView.start();
        }
    }

    public void pausePlayback() {
        videoControlView.showPausedState();
        saveWatchProgress();
        contentVideoView.pause();
    }

    public boolean hasNextChapter() {
        // indexOf gives -1 when currentChapter is not in the list, which passes this check, so
        // onClickPlayNext would then pick item 0.
        return currentChapter != null && hasChapters() && chapterList.items.indexOf(currentChapter) < chapterList.items.size() - 1;
    }

    public boolean hasChapters() {
        return chapterList != null && chapterList.items != null && chapterList.items.size() > 0;
    }

    @OnClick(R.id.animation_full_nextBtn)
    public void onClickPlayNext(View view) {
        if (hasNextChapter()) {
            int index = chapterList.items.indexOf(currentChapter);
            selectChapter(chapterList.items.get(index + 1));
            playCurrentChapter();
        } else if (serialType == 2 && hasChapters()) {
            selectChapter(chapterList.items.get(0));
            playCurrentChapter();
        }
    }

    @OnClick({R.id.animation_vertical_close, R.id.animation_full_close, R.id.animation_cover_close})
    public void onClickClose(View view) {
        // In full screen the first close returns to the normal layout; in TV mode, or outside full
        // screen, close exits the player.
        if (videoControlView.fullScreen && !tvMode) {
            videoControlView.setFullScreen(false);
        } else {
            exitPlayer();
        }
    }

    @Override
    public void onChapterSelected(ChapterItem chapter) {
        if (chapter != null) {
            if (chapter != currentChapter) {
                selectChapter(chapter);
            }
            playCurrentChapter();
        }
    }

    @Override
    public boolean isChapterPlaying(ChapterItem chapter) {
        // Identity comparison: only the exact ChapterItem object held as currentChapter counts as
        // playing.
        return chapter == currentChapter;
    }

    public void pauseIfPlaying() {
        if (contentVideoView != null && contentVideoView.isPlayRequested()) {
            // Flags the pause as an interruption so the video restarts when window focus returns,
            // e.g. after the share dialog closes.
            resumeOnFocus = true;
            pausePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        contentVideoView.stopOrientationSensor();
        // Phone-state notifications are only received between onResume and onPause.
        NotificationCenter.unregister(this, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (contentVideoView != null) {
            // A video still preparing to play counts too: the pause below drops its start.
            resumeOnFocus = contentVideoView.isPlayRequested() || (videoControlView.playing && contentVideoView.isReady()) || interruptedByCall || resumeOnFocus;
            pausePlayback();
            DataCenter.getInstance().pauseParentLockTime();
        }
        // Cleared because resumeOnFocus now carries any pending call interruption.
        interruptedByCall = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentVideoView.startOrientationSensor();
        NotificationCenter.register(this, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    public void onBackPressed() {
        // While video is requested and the controls are hidden, back first reveals the controls;
        // only a later press closes.
        if (contentVideoView.isPlayRequested() && videoControlView.controlHidden) {
            videoControlView.setHideControl(false);
        } else {
            onClickClose(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && resumeOnFocus) {
            startPlayback();
        }
    }

    public void showShareDialog() {
        pauseIfPlaying();
        DialogHelper.showContentShareDialog(this, serialDetail.serialID, serialDetail.serialType, true);
    }

    public void downloadOrOpenDetail() {
        if (serialType == 2) {
            ChapterDownloader.download(currentChapter, serialDetail, chapterList);
        } else {
            ActivityLauncher.openDownloadChapterList(this, serialType, serialId);
        }
    }

    public void toggleFavorite() {
        if (serialType == 2) {
            setFavorite(false);
        } else {
            setFavorite(true);
        }
    }

    /**
     * Updates optimistically: the flag flips locally, the UI refreshes and cached data is deleted
     * before the request. If the request reports an error, the flag is flipped back. Example:
     * isFav 1 becomes 0, then returns to 1 on error. A current chapter is required even for the
     * serial-level case.
     */
    public void setFavorite(final boolean serialLevel) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastHelper.show(BaseApplication.getInstance().getResources().getString(R.string.network_error));
            return;
        }
        if (currentChapter == null) {
            return;
        }
        if (serialLevel) {
            final boolean fav = serialDetail.isFav != 1;
            serialDetail.isFav = fav ? 1 : 0;

            mainFragment.refresh(1);
            videoControlView.refreshInfo();
            serialDetail.deleteCachedData();

            ContentHttpHelper.requestContentFavState(serialType, serialId, null, fav, new ContentHttpHelper.FavUpdateListener() {
                @Override
                public void onFavUpdated(String error) {
                    if (error != null) {
                        serialDetail.isFav = fav ? 0 : 1;
                        // The flag is restored regardless, but views are only refreshed while the
                        // activity is still alive.
                        if (!isFinishing()) {
                            mainFragment.refresh(1);
                            videoControlView.refreshInfo();
                        }
                    }
                }
            });
        } else {
            final boolean fav = currentChapter.isFav != 1;
            currentChapter.isFav = fav ? 1 : 0;

            mainFragment.refresh(1);
            videoControlView.refreshInfo();
            chapterList.deleteCachedData();

            ContentHttpHelper.requestContentFavState(serialType, null, currentChapter.contentID, fav, new ContentHttpHelper.FavUpdateListener() {
                @Override
                public void onFavUpdated(String error) {
                    if (error != null) {
                        currentChapter.isFav = fav ? 0 : 1;
                        if (!isFinishing()) {
                            mainFragment.refresh(1);
                            videoControlView.refreshInfo();
                        }
                    }
                }
            });
        }
    }

    public ArrayList<? extends BaseDataItem> getRecommendItems() {
        // With serialType 2 the chapter list itself is offered; otherwise hot items are returned,
        // or null when there are none.
        if (serialType == 2) {
            return chapterList.items;
        } else if (serialRecommend != null && serialRecommend.hotItems != null && serialRecommend.hotItems.size() > 0) {
            return serialRecommend.hotItems;
        }
        return null;
    }

    @Override
    public void onGameItemClick(Object item, String setID) {
        if (item instanceof GameItem) {
            GameItem gameItem = (GameItem) item;
            ActivityLauncher.openPuzzle(this, gameItem.id, gameItem.video);
        }
    }

    @Override
    public void onReceivedNotification(CMNotification notif) {
        if (notif.name.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            int callState = tm.getCallState();
            Log.d("xxx", "onPhoneStateChanged:" + callState);
            // Only a ringing call pauses, and only if a video was requested; returning to idle
            // restarts only a video this handler paused. Other call states are ignored.
            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                if (contentVideoView != null && contentVideoView.isPlayRequested()) {
                    interruptedByCall = true;
                    pausePlayback();
                }
            } else if (callState == TelephonyManager.CALL_STATE_IDLE && interruptedByCall) {
                startPlayback();
            }
        } else if (notif.name.equalsIgnoreCase("Notif_State_Changed") && chapterList != null) {
            chapterList.refreshItemDownState();
            if (serialType == 1) {
                serialFragment.refreshList();
                mainFragment.refresh(2);
            } else {
                mainFragment.refresh(1);
            }
            if (currentChapter != null) {
                videoControlView.refreshInfo();
            }
        }
    }

    @Override
    public void onHorizontalItemClick(BaseDataItem item) {
        if(item instanceof ChapterItem) {
            onChapterSelected((ChapterItem)item);
        }else if(item instanceof SerialItem) {
            SerialItem serialItem = (SerialItem)item;
            loadSerial(serialItem.serialID, serialItem.setContentID);
        }
    }

    @Override
    public void onSerialItemClick(SerialItem item) {
        loadSerial(item.serialID, item.setContentID);
    }

    @Override
    public String getRecommendTitle() {
        return "热门推荐作品";
    }
}
