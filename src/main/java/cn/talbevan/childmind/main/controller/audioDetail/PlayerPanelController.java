/*
 * Binds the full player panel: the same play mode, sleep timer and transport controls as the bar,
 * plus the current chapter title and buttons for favouriting the serial, opening its download list
 * and showing the play list. refresh() reads the playing serial and chapter from the static
 * AudioActivity.musicService and sets button states, icons and title from them. The favourite
 * toggle changes the serial's flag at once, redraws through the fragment given by setFragment, and
 * reverts if the server call reports a message. Until setFragment is called, redraws after a
 * toggle and the play list button do nothing.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.view.ColorImageButton;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.umeng.analytics.MobclickAgent;

@NBSInstrumented
public class PlayerPanelController implements View.OnClickListener {
	
	private LinearLayout root = null;
	private LinearLayout playModeLayout = null;
	private TextView playModeText = null;
	private ImageView playModeIcon = null;
	private LinearLayout autoSleepLayout = null;
	private ImageView playPauseIcon = null;
	private ImageView prevIcon = null;
	private ImageView nextIcon = null;
	private TextView titleView = null;
	private ColorImageButton downloadButton = null;
	private ColorImageButton favButton = null;
	private ColorImageButton playListButton = null;
	/**
	 * Set after construction by setFragment; it may stay null, and every use checks for that.
	 */
	private AudioPlayerFragmentV2 fragment = null;
	
	public PlayerPanelController(LinearLayout root) {
		this.root = root;
		
		playModeLayout = (LinearLayout) root.findViewById(R.id.llPlayMode);
		playModeLayout.setOnClickListener(this);
		playModeText = (TextView) root.findViewById(R.id.tvPlayMode);
		playModeIcon = (ImageView) root.findViewById(R.id.ivPlayMode);
		updatePlayModeUi(PlayModeStore.getPlayMode());
		
		autoSleepLayout = (LinearLayout) root.findViewById(R.id.llAutoSleep);
		autoSleepLayout.setOnClickListener(this);
		
		playPauseIcon = (ImageView) root.findViewById(R.id.playPause);
		playPauseIcon.setOnClickListener(this);
		
		prevIcon = (ImageView) root.findViewById(R.id.prev);
		prevIcon.setOnClickListener(this);
		
		nextIcon = (ImageView) root.findViewById(R.id.next);
		nextIcon.setOnClickListener(this);
		
		titleView = (TextView) root.findViewById(R.id.tvTitle);
		
		favButton = (ColorImageButton) root.findViewById(R.id.fav);
		favButton.setOnClickListener(this);
		
		downloadButton = (ColorImageButton) root.findViewById(R.id.download);
		downloadButton.setOnClickListener(this);
		
		playListButton = (ColorImageButton) root.findViewById(R.id.playList);
		playListButton.setOnClickListener(this);
	}

	public void setFragment(AudioPlayerFragmentV2 fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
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
		case R.id.fav:
			toggleFav();
			break;
		case R.id.download:
			openSerialDetail();
			break;
		case R.id.playList:
			showPlayList();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}
	
	/**
	 * Acts only when AudioActivity.hasPlayList() is true and then uses musicService unchecked.
	 * Without a SerialDetail the fav and download buttons keep whatever state they had.
	 */
	public void refresh() {
		updatePlayModeUi(PlayModeStore.getPlayMode());
		
		MusicService ms = AudioActivity.musicService;
		
		if (AudioActivity.hasPlayList()) {
			SerialDetail sd = ms.getSerialDetail();
			if (sd != null) {
				favButton.setEnabled(true);
				
				if (sd.isMyDetial) {
					// The user's own lists are no serial of the server: nothing to download there.
					downloadButton.setEnabled(false);
					favButton.setImageResource(R.drawable.ic_audio_fav);
					// Only the MyFavSerialID list keeps the fav button enabled and shown selected;
					// any other own list disables it with the plain icon.
					if (sd.serialID.equalsIgnoreCase("MyFavSerialID")) {
						favButton.setImageResource(R.drawable.ic_audio_fav_sel);
					} else {
						favButton.setEnabled(false);
					}
				} else {
					downloadButton.setEnabled(true);
					
					if (sd.isFav == 1) {
						favButton.setImageResource(R.drawable.ic_audio_fav_sel);
					} else {
						favButton.setImageResource(R.drawable.ic_audio_fav);
					}
				}
			}
			
			if (ms.isPlaying()) {
				playPauseIcon.setImageResource(R.drawable.ic_audio_bar_pause);
			} else {
				playPauseIcon.setImageResource(R.drawable.ic_audio_bar_play);
			}
			
			ChapterItem ci = ms.getCurrentChapterItem();
			if (ci != null) {
				// A null or empty title leaves the previous title on screen.
				String title = ci.getTitle();
				if (title != null && title.length() > 0) {
					titleView.setText(title);
				}
			}
		}
	}
	
	/**
	 * Same mapping as the bar: 0 loops the list, 1 repeats one, 2 plays the list once; other
	 * values change nothing.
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
		// Steps 0, 1, 2 and back to 0; both controllers read and write the same PlayModeStore
		// value, so a change here shows in the bar on its next read.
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
				// Same null check as the bar: the service may be gone when the dialog returns.
				if (ms != null) {
					ms.startSleepTimer(progress);
				}
			}
		});
		
		seekDialog.show();
	}
	
	/**
	 * Opens the download chapter list for the serial now playing, by its serialType and serialID;
	 * getSerialDetail() must not be null here.
	 */
	private void openSerialDetail() {
		int contentType = AudioActivity.musicService.getSerialDetail().serialType;
		String serialId = AudioActivity.musicService.getSerialDetail().serialID;
		ActivityLauncher.openDownloadChapterList(root.getContext(), contentType, serialId);
	}
	
	private void toggleFav() {
		if (!NetworkUtils.isNetworkAvailable()) {
			Resources res = BaseApplication.getInstance().getResources();
			ToastHelper.show(res.getString(R.string.network_error));
			return;
		}
		
		final SerialDetail detail = AudioActivity.musicService.getSerialDetail();
		// The favourites list itself is never toggled from here; the tap is ignored.
		if (detail.serialID.equalsIgnoreCase("MyFavSerialID")) {
			return;
		}
		
		// newFav holds the new state: isFav 1 gives false, and isFav becomes 0.
		final boolean newFav = !(detail.isFav == 1);
		
		detail.isFav = newFav ? 1 : 0;
		// Clears the serial's cached data so a reload does not restore the old flag, then redraws
		// with the new state before the server answers.
		detail.deleteCachedData();
		
		if (fragment != null) {
			fragment.refreshViews();
		}
		
		// Serial favourites go by serialID with a null content id, the reverse of the per-chapter
		// call in ChapterListAdapter. A non-null msg flips isFav back, for example 0 back to 1
		// after an unfavourite; null keeps the new value.
		ContentHttpHelper.requestContentFavState(detail.serialType, detail.serialID, null, newFav, new ContentHttpHelper.FavUpdateListener() {
			@Override
			public void onFavUpdated(String msg) {
				if (msg == null) {
					return;
				}
				
				detail.isFav = newFav ? 0 : 1;
				
				if (fragment != null) {
					fragment.refreshViews();
				}
			}
		});
	}
	
	private void showPlayList() {
		if (fragment != null) {
			fragment.showPlayList();
		}
	}

}
