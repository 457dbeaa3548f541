/*
 * Plays the chapters of one serial in the background through a single BasePlayer, and keeps
 * listening records, the ongoing notification, the wake lock and audio focus in step with
 * playback. setPlaylist, playChapter, playNext and playPrevious move chapterIndex, then
 * loadAndPlay builds a fresh player for that chapter and calls play or pause. Completion and error
 * callbacks run through onTrackFinished and advanceAfterFinish, which choose the next step from
 * PlayModeStore. Every state or chapter change goes through notifyStateChanged or
 * notifyItemChanged, which tell NotificationCenter observers and rebuild the notification.
 * Listening time runs from playStartTime and is written by recordProgress before the current
 * chapter is stopped or replaced.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.talbevan.baseplayer.BasePlayer;
import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.childmind.model.record.RecordDbHelper;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.StringUtils;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.List;

public class MusicService extends Service implements BaseHandlerCallback, NotificationObserver {

    /**
     * Static, so every instance of the service and any other class share one player. loadAndPlay
     * replaces it and releasePlayer sets it back to null.
     */
    public static BasePlayer player = null;

    private NotificationManager notificationManager = null;

    private Notification notification = null;

    private RemoteViews notifyViews = null;

    /**
     * Set together with chapterList by setPlaylist. chapterIndex is an index into
     * chapterList.items.
     */
    SerialDetail serialDetail = null;

    ChapterList chapterList = null;

    private String targetContentId = null;

    private int chapterIndex = 0;

    /**
     * Wall-clock milliseconds when the current listening stretch began, or 0 when none is running.
     * play sets it only while it is 0, and recordProgress always resets it.
     */
    private long playStartTime;
    /**
     * True from a successful play until the next pause. Call handling and advanceAfterFinish act
     * only while it is set.
     */
    private boolean playRequested;
    /**
     * True while the asset sound after a chapter plays, so isPlaying still reports playback
     * between the chapter's end and the advance.
     */
    private boolean assetSoundPlaying;

    /**
     * Set once the user accepts playback over mobile data. Nothing here clears it, so the dialog
     * appears at most once per accepted choice for the service's life.
     */
    private boolean mobileConfirmed;
    public boolean resumeAfterCall;

    /**
     * Wi-Fi sleep policy read at construction, with 0 if the read fails. releaseWakeLock writes it
     * back.
     */
    private int originalWifiSleepPolicy;

    /**
     * Focus and receivers are set up here, not in onCreate, and both are released in onDestroy.
     */
    public MusicService() {
        requestAudioFocus();
        registerReceivers();

        try {
            originalWifiSleepPolicy = Settings.System.getInt(BaseApplication.getInstance().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void handleMessage(Message msg) {

    }

    /******************************************************
     * ====================Receivers====================
     ******************************************************/

    @Override
    public void onReceivedNotification(CMNotification notif) {
        if (notif.name.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // 播放过程中来电时，暂停播放，挂电话后恢复播放
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int state = telephony.getCallState();

            // Pauses only if the user wanted playback. The flag lets the idle state resume it once
            // the call ends, and play clears the flag again.
            if (state == TelephonyManager.CALL_STATE_RINGING && isPlaying() && playRequested) {
                resumeAfterCall = true;
                pause();
            } else if (state == TelephonyManager.CALL_STATE_IDLE && resumeAfterCall) {
                play();
            }
        }
    }

    /******************************************************
     * ======================Audio Focus========================
     ******************************************************/

    public AudioManager getAudioManager() {
        Object o = BaseApplication.getInstance().getApplicationContext().getSystemService(Service.AUDIO_SERVICE);
        // Null when the system returns something other than an AudioManager. Callers check for it.
        return o instanceof AudioManager ? (AudioManager) o : null;
    }

	/**
	 * Lets clients bound in the same package get this instance directly.
	 */
	public class LocalBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}
	
	public final IBinder binder = new LocalBinder();

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	public boolean isCurrentSerial(String serialId) {
		return this.serialDetail != null && this.serialDetail.serialID.equals(serialId);
	}
	
	public void setPlaylist(SerialDetail serialDetail, ChapterList chapterList, String contentID) {
		targetContentId = contentID;
		// Worked out before the fields are replaced, so it compares the old playlist with the new
		// one and reads the old current item. It is true for the same serial with the same item
		// count and either no target id or the same current content. In that case playback keeps
		// going untouched.
		boolean isSame = (this.serialDetail != null) 
                && this.serialDetail.serialID.equalsIgnoreCase(serialDetail.serialID)
                && ((this.chapterList != null) && this.chapterList.items.size() == chapterList.items
                .size()) && (StringUtils.isEmpty(contentID) || getCurrentChapterItem().contentID
                .equalsIgnoreCase(contentID));
		this.serialDetail = serialDetail;
		this.chapterList = chapterList;

		if (!isSame) {
            this.chapterIndex = 0;

            // Example: with target id C and items A, B, C, the loop stops at index 2. With no
            // match the index stays 0.
            if (!StringUtils.isEmpty(targetContentId)) {
                int nIndex = 0;
                for (ChapterItem chapterItem : chapterList.items) {
                    if (targetContentId.equalsIgnoreCase(chapterItem.contentID)) {
                        this.chapterIndex = nIndex;
                        break;
                    }
                    nIndex++;
                }
            }
            
            if (isPlaying()) {
                recordProgress();
            }

            // A new playlist is loaded paused. The user starts it.
            loadAndPlay(false);

            notifyStateChanged();

            notifyItemChanged();
        }
	}
	
	/**
	 * Returns early with no player. Offline, it pauses and shows a toast. On mobile data without
	 * confirmation, it asks through a dialog when an activity is on top. Only the last branch
	 * really starts playback.
	 */
	void play() {
        if (player == null) {
            return;
        }

        resumeAfterCall = false;

        // 网络不可用，暂停播放
        if (!NetworkUtils.isNetworkAvailable() && getCurrentChapterItem().downState != 1) {
            pause();
            ToastHelper.show(BaseApplication.getInstance().getResources().getString(R.string.network_error));

        } else if (!mobileConfirmed && NetworkUtils.isMobileNet() && getCurrentChapterItem().downState != 1
                && BaseApplication.getInstance().getTopActivity() != null) {
            showMobileNetDialog();

        } else {
            assetSoundPlaying = false;
            playRequested = true;

            // Asked again on every play, so playback resumed after a focus loss holds focus.
            requestAudioFocus();
            player.start();

            // 开始计时
            if (playStartTime == 0) {
                playStartTime = System.currentTimeMillis();
            }

            acquireWakeLock();

            notifyStateChanged();

            BaseApplication.getInstance().onPlaybackStarted();
        }
    }

    /**
     * Progress is recorded before the player pauses, since isPlaying must still be true for it to
     * count.
     */
    void pause() {
        assetSoundPlaying = false;
        playRequested = false;

        if (isPlaying()) {
            recordProgress();
        }

        if (player != null) {
            player.pause();
        }
        releaseWakeLock();
        notifyStateChanged();

        if (!BaseApplication.getInstance().musicForeground) {
            BaseApplication.getInstance().setAudioMode(AudioManager.MODE_NORMAL);
        }
    }
    
    /**
     * Seconds are whole and truncated. Example: a start 95,400 ms ago gives 95, and the behaviour
     * line becomes 970095|contentId|serialId. Stretches under one second, or with position 0,
     * write nothing, but the timer is still reset.
     */
    public void recordProgress() {
        if (this.playStartTime > 0 && player != null) {
            if (player.getCurrentPosition() > 0) {
                long duration = (System.currentTimeMillis() - this.playStartTime) / 1000;
                if (duration > 0) {
                    String actionCode = "9700";
                    UserBehavior.writeBehavorior(actionCode + duration + "|" + getCurrentChapterItem().contentID + "|" + serialDetail.serialID);
                    UserBehavior.upload();

                    RecordDbHelper.saveRecord(RecordDbHelper.TYPE_LISTEN, serialDetail, chapterList, getCurrentChapterItem(), player.getCurrentPosition(), player.getDuration());
                }
            }
        }
        this.playStartTime = 0;
    }

    /**
     * Cancel only dismisses the dialog, leaving mobileConfirmed false, so the next play asks
     * again. Confirm sets it and calls play, which then reaches the start branch.
     */
    public void showMobileNetDialog() {
        final Dialog dialog = new Dialog(BaseApplication.getInstance().getTopActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_base);
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_base_title);
        textView.setText("温馨提示");
        textView = (TextView) dialog.findViewById(R.id.dialog_base_desc);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setText("当前为移动网络，是否继续播放音频?");
        View view = dialog.findViewById(R.id.dialog_base_cancel);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        view = dialog.findViewById(R.id.dialog_base_comfirm);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                dialog.dismiss();
                mobileConfirmed = true;
                play();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }
    
    
	public void togglePlayPause() {
	    if (isPlaying()) {
	        pause();
	    } else {
	        play();
	    }
	}
	
	public void toggleFavorite() {
	    if (!NetworkUtils.isNetworkAvailable()) {
            ToastHelper.show(BaseApplication.getInstance().getResources().getString(R.string.network_error));
            return;
        }

        final ChapterItem item = getCurrentChapterItem();
        final SerialDetail series = serialDetail;

        // The flag is flipped locally first. A non-null error in the callback flips it back.
        final boolean newFav = item.isFav != 1;
        item.isFav = newFav ? 1 : 0;
        chapterList.deleteCachedData();
        
        notifyItemChanged();
        
		ContentHttpHelper.requestContentFavState(series.serialType, null, item.contentID, newFav, new ContentHttpHelper.FavUpdateListener() {
			@Override
			public void onFavUpdated(String error) {
	            if (error != null) {
	                item.isFav = newFav ? 0 : 1;
	                notifyItemChanged();
	            }
			}
		});
	}
	
	/**
	 * The same index only resumes if paused. An index out of range is ignored. Does nothing unless
	 * AudioActivity reports a playlist.
	 */
	public void playChapter(int index) {
		if (AudioActivity.hasPlayList()) {
            List trackList = chapterList.items;
            if (this.chapterIndex == index) {
                if (!isPlaying()) {
                    play();
                }
            } else if (index >= 0 && index <= trackList.size() - 1) {
                // Only a chapter change ends the listening time of the one playing.
                if (isPlaying()) {
                    recordProgress();
                }
                this.chapterIndex = index;
				loadAndPlay(true);
                notifyItemChanged();
            }
        }
	}

	/**
	 * Wraps around. Example: with 5 items, index 4 goes to 0. Progress is recorded even when no
	 * playlist exists.
	 */
	public void playNext() {
        if (isPlaying()) {
            recordProgress();
        }

        if (AudioActivity.hasPlayList()) {
            List playlist = chapterList.items;
            if (this.chapterIndex < playlist.size() - 1) {
				this.chapterIndex++;
            } else {
				this.chapterIndex = 0;
            }
            loadAndPlay(true);
            notifyItemChanged();
        }
    }

	/**
	 * Wraps around. Index 0 goes to the last item.
	 */
	public void playPrevious() {
        if (isPlaying()) {
            recordProgress();
        }

        if (AudioActivity.hasPlayList()) {
            List playlist = chapterList.items;
			if (this.chapterIndex > 0) {
				this.chapterIndex--;
			} else {
				this.chapterIndex = playlist.size() - 1;
			}
            loadAndPlay(true);
            notifyItemChanged();
        }
	}

	public boolean isPlaying() {
        // Counts the asset sound after a chapter as playing too.
        return player != null && (player.isPlaying() || assetSoundPlaying);
    }
	
	public int getPlayerPosition() {
		return player != null ? (int) player.getCurrentPosition() : 0;
	}

	public int getPlayerDuration() {
		return player != null ? (int) player.getDuration() : 0;
	}

	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}
	
	/**
	 * Listeners are cleared first so the old player cannot call back into this service after it is
	 * replaced.
	 */
	public void releasePlayer() {
		if (player != null) {
			player.setOnPreparedListener(null);
			player.setOnErrorListener(null);
			player.setOnSeekCompleteListener(null);
			player.setOnCompletionListener(null);
			player.pause();
			player.release();
			player.reset();
			player = null;
		}
	}
	
	/**
	 * Always builds a new player for the chapter at chapterIndex. play or pause runs right after
	 * prepareAsync, without waiting for preparation to finish.
	 */
	public void loadAndPlay(boolean autoPlay) {

		releasePlayer();

		ChapterItem chapterItem = getCurrentChapterItem();

		String url = chapterItem.getAudioLiveUrl();
		if (StringUtils.isEmpty(url)) {
			// A chapter with no url gets an empty Uri rather than null.
			url = "";
		}

		player = BasePlayer.create(BaseApplication.getInstance(), null, Uri.parse(url));
		player.init();
		player.setUrl(Uri.parse(url));
		player.setOnCompletionListener(new BasePlayer.CompletionListener() {

			@Override
			public void onCompletion() {
				onTrackFinished();
				UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_AUDIO);
			}
		});

		player.setOnErrorListener(new BasePlayer.ErrorListener() {
			@Override
			public void onError(int what, int extra) {
				// Any error code except 141020 moves on as if the chapter had ended.
				if (what != 141020) {
					advanceAfterFinish();
				}
			}
		});

		player.prepareAsync();
		if (autoPlay) {
			play();
		} else {
			pause();
		}
	}
	
	public SerialDetail getSerialDetail(){
		return serialDetail;
	}
	
	public ChapterList getChapterList(){
		return chapterList;
	}
	
	public int getChapterIndex(){
		return chapterIndex;
	}

	/**
	 * For items with isMusicBase 1, the advance waits until reader.mp3 from assets has finished.
	 */
	private void onTrackFinished() {
        ChapterItem item = getCurrentChapterItem();
        if (item != null && item.isMusicBase == 1) {
            assetSoundPlaying = true;
            AudioHelper.playAssetSound("reader.mp3").setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mediaPlayer) {
                   advanceAfterFinish();
               }
           });
        } else {
            advanceAfterFinish();
        }
	}

	/**
	 * Reached when a chapter, its asset sound or a player error ends.
	 */
	private void advanceAfterFinish() {
        assetSoundPlaying = false;

        // 记录播放进度
        recordProgress();

        // A sleep mode of 1 holds for one chapter only. It is reset to 0 and playback stops here
        // without advancing.
        if (PlayModeStore.getAutoSleepMode() == 1) {
            PlayModeStore.setAutoSleepMode(0);
            notifyStateChanged();
            if (!BaseApplication.getInstance().musicForeground) {
                BaseApplication.getInstance().setAudioMode(AudioManager.MODE_NORMAL);
            }
        } else {
            // Stays -1 when playback wasn't requested, which falls to the default case and does
            // nothing.
            int playMode = -1;
            if (playRequested) {
                playMode = PlayModeStore.getPlayMode();	
            }
            switch (playMode) {
            case 0:
                playNext();
                break;
            case 1:
                seekTo(0);
                play();
                break;
            case 2:
                // stop after the last chapter of the list
                if (chapterIndex == chapterList.items.size() - 1) {
					loadAndPlay(false);
                    notifyItemChanged();
                } else {
                    playNext();
                }
                break;
            default:
                break;
            }
        }
    }
	
    /*************************************************
     * ====================Sleep Mode====================
     ************************************************/

    public void startSleepTimer(int minute) {
		// Delay example: 30 minutes gives 1,800,000 ms. The int product overflows above 35,791
		// minutes. A new choice replaces the earlier timer; 0 or less only cancels it.
		stopHandler.removeMessages(74565);
		if (minute <= 0) {
			return;
		}
		Message msg = stopHandler.obtainMessage(74565);
        stopHandler.sendMessageDelayed(msg, minute * 60 * 1000);
	}

    /**
     * Pauses when the sleep timer's delayed message arrives. Messages with other codes are
     * ignored.
     */
    private Handler stopHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 74565) {
                pause();
			}
		}

	};

    public ChapterItem getCurrentChapterItem() {
        // Null before any playlist is set. chapterIndex must be a valid index into items.
        return chapterList != null ? chapterList.items.get(chapterIndex) : null;
    }

    /**
     * Tells observers the play state changed and rebuilds the notification so its play/pause icon
     * matches.
     */
    private void notifyStateChanged() {
        NotificationCenter.notifyObserver("MusicStateChanged");
        updateNotification();
    }
    
    private void notifyItemChanged() {
    	NotificationCenter.notifyObserver("MusicItemChanged");
    	updateNotification();
    }

    /********************************************************
     * ====================Other Methods===================
     ********************************************************/
    
    private void acquireWakeLock() {
        // Only one wake lock is held. A second play keeps the existing one.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ChildMindMusicService");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }

        // Stops Wi-Fi from sleeping during playback. Failures, for example a missing settings
        // permission, are ignored.
        try {
            Settings.System.putInt(BaseApplication.getInstance().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        } catch (Exception e) {
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        try {
            // Puts back the policy saved at construction.
            Settings.System.putInt(BaseApplication.getInstance().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, originalWifiSleepPolicy);
        } catch (Exception e) {
        }
    }

    PowerManager.WakeLock wakeLock = null;

    @SuppressLint("NewApi")
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss pauses. Transient losses leave playback running.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause();
            }
        }
    };

    @SuppressLint("NewApi")
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                AudioManager audioManager = getAudioManager();

                if (audioManager != null) {
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (Exception ex) {
                LogOut.err(ex);
            }
        }
    }

    /**
     * Maps the broadcast action strings from the notification buttons to playback calls. Close
     * also removes the notification.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("JohnDoe", "click Notify action = " + action);
            if ("ActionPrev".equals(action)) {
                playPrevious();
            } else if ("ActionNext".equals(action)) {
                playNext();
            } else if ("ActionPlayPause".equals(action)) {
                togglePlayPause();
            } else if ("ACTION_FAV".equals(action)) {
                toggleFavorite();
            } else if ("ActionClose".equals(action)) {
            	pause();
				cancelNotification();
            }
        }
    };

    BaseHandler handler = new BaseHandler(this);
    
    /**
     * Does nothing before a playlist exists. Otherwise it rebuilds the whole view each time, since
     * RemoteViews cannot be updated in place here.
     */
    public void updateNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        if (chapterList != null) {
            notifyViews = new RemoteViews(getPackageName(), R.layout.layout_audio_notify);

            String title = getCurrentChapterItem().getTitle();
            if (title != null && title.length() > 0) {
                notifyViews.setTextViewText(R.id.tvTitle, title);
            }

            notifyViews.setImageViewResource(R.id.ivCover, R.drawable.ic_notif);

			// 下一首
			Intent nextIntent = new Intent();
			nextIntent.setAction("ActionNext");
			// These intents all use request code 0 but differ in action, so each button gets its
			// own PendingIntent.
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
			notifyViews.setOnClickPendingIntent(R.id.ivNext, nextPendingIntent);

            if (this.isPlaying()) {
                notifyViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_notify_pause);
            } else {
                notifyViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_notify_play);
            }

			Intent playPauseIntent = new Intent();
			playPauseIntent.setAction("ActionPlayPause");
			PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, playPauseIntent, 0);
			notifyViews.setOnClickPendingIntent(R.id.ivPlayPause, playPausePendingIntent);

			// 关闭
			Intent closeIntent = new Intent();
			closeIntent.setAction("ActionClose");
			PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
			notifyViews.setOnClickPendingIntent(R.id.ivClose, closePendingIntent);

			Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContent(notifyViews).setPriority(Notification.PRIORITY_DEFAULT).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_notif).setContentIntent(pendingIntent);
            notification = builder.build();
            // Ongoing and no-clear keep the notification from being swiped away. Only Close
            // removes it.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The same id as cancelNotification, so each call replaces the previous notification.
            notificationManager.notify(4660, notification);
        }  
    }
    
    private void cancelNotification() {
    	if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

    	if (notificationManager != null) {
    		notificationManager.cancel(4660);
    	}
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ActionPrev");
        filter.addAction("ActionNext");
        filter.addAction("ActionPlayPause");
        filter.addAction("ACTION_FAV");
        filter.addAction("ActionClose");
        BaseApplication.getInstance().registerReceiver(actionReceiver, filter);
		
		NotificationCenter.register(this, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recorded before releasePlayer, because recordProgress reads the player's position and
		// duration.
		if (isPlaying()) {
            recordProgress();
        }
		releasePlayer();
		releaseWakeLock();
		cancelNotification();
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}
		unregisterReceivers();
	}


    private void unregisterReceivers() {
        // the receiver was registered on the application context
        BaseApplication.getInstance().unregisterReceiver(actionReceiver);
		NotificationCenter.unregister(this, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

}
