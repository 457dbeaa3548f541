/*
 * Binds the player bar's views and forwards its taps to the static AudioActivity.musicService:
 * play/pause, previous, next, user seeks and the sleep timer. Play mode lives in PlayModeStore as
 * 0, 1 or 2 and is shown as text and icon; each tap moves it one step and saves it. The sleep
 * timer is set from the value a SeekDialog returns.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.other.ToastHelper;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.umeng.analytics.MobclickAgent;

@NBSInstrumented
public class PlayerBarController implements View.OnClickListener {
	
	private LinearLayout root = null;
	private TextView playTimeView = null;
	private TextView totalTimeView = null;
	private SeekBar seekBar = null;
	private LinearLayout playModeLayout = null;
	private TextView playModeText = null;
	private ImageView playModeIcon = null;
	private LinearLayout autoSleepLayout = null;
	private ImageView playPauseButton = null;
	private ImageView prevButton = null;
	private ImageView nextButton = null;
	
	public PlayerBarController(LinearLayout root) {
		this.root = root;
		playTimeView = (TextView) root.findViewById(R.id.tvPlayTime);
		totalTimeView = (TextView) root.findViewById(R.id.tvTotalTime);
		seekBar = (SeekBar) root.findViewById(R.id.sbProgress);
		
		playModeLayout = (LinearLayout) root.findViewById(R.id.llPlayMode);
		playModeLayout.setOnClickListener(this);
		playModeText = (TextView) root.findViewById(R.id.tvPlayMode);
		playModeIcon = (ImageView) root.findViewById(R.id.ivPlayMode);
		// Shows the stored mode at once so the bar matches it before any tap.
		updatePlayModeUi(PlayModeStore.getPlayMode());
		
		autoSleepLayout = (LinearLayout) root.findViewById(R.id.llAutoSleep);
		autoSleepLayout.setOnClickListener(this);
		
		playPauseButton = (ImageView) root.findViewById(R.id.playPause);
		playPauseButton.setOnClickListener(this);
		
		prevButton = (ImageView) root.findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		
		nextButton = (ImageView) root.findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekbar) {
					}

					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						// Only drags by the user seek; progress set from code also fires this
						// callback, and without the check it would seek the player to where it
						// already is.
						if (fromUser) {
							AudioActivity.musicService.seekTo(seekbar.getProgress());
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// Play/pause, previous and next call musicService without a null check, so they need it to
		// be set; only the sleep dialog result checks it.
		switch (v.getId()) {
		case R.id.llPlayMode:
			cyclePlayMode();
			break;
		case R.id.llAutoSleep:
			showSleepDialog();
			MobclickAgent.onEvent(root.getContext(), "click12");
			break;
		case R.id.playPause:
			AudioActivity.musicService.togglePlayPause();
			break;
		case R.id.prev:
			AudioActivity.musicService.playPrevious();
			break;
		case R.id.next:
			AudioActivity.musicService.playNext();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	/**
	 * Mode 0 is 循环播放 (loop the list), 1 is 单曲循环 (repeat one), 2 is 顺序播放 (play the list once); any
	 * other value leaves text and icon as they were.
	 */
	private void updatePlayModeUi(int playMode) {
		switch (playMode) {
		case 2:
			playModeText.setText("顺序播放");
			playModeIcon.setImageResource(R.drawable.playmode_all_once);
			break;
		case 0:
			playModeText.setText("循环播放");
			playModeIcon.setImageResource(R.drawable.playmode_all_loop);
			break;
		case 1:
			playModeText.setText("单曲循环");
			playModeIcon.setImageResource(R.drawable.playmode_single_loop);
			break;
		}
	}
	
	private void cyclePlayMode() {
		int playMode = PlayModeStore.getPlayMode();
		// Steps 0 to 1 to 2 and back to 0, for example 2 + 1 = 3 and 3 % 3 = 0. The new mode is
		// saved before the UI and toast show it.
		playMode = (playMode + 1) % 3;
		PlayModeStore.setPlayMode(playMode);
		updatePlayModeUi(playMode);
		switch (playMode) {
		case 2:
			ToastHelper.show("顺序播放");
			break;
		case 0:
			ToastHelper.show("循环播放");
			break;
		case 1:
			ToastHelper.show("单曲循环");
			break;
		}
	}
	
	private void showSleepDialog () {
		
		SeekDialog seekDialog = new SeekDialog (root.getContext());
		seekDialog.setOnProgressChangeListener(new SeekDialog.OnProgressChangeListener() {
			@Override
			public void onResult(int progress) {
				Log.i("AudioDebug", "onResult progress = " + progress);

				MusicService ms = AudioActivity.musicService;
				// The service may be gone by the time the dialog returns, so a null service drops
				// the chosen value.
				if (ms != null) {
					ms.startSleepTimer(progress);
				}
			}
		});
		
		seekDialog.show();
	}

}
