/*
 * Fans each player callback out first to a ShellVideoView and then to an optional outside
 * listener, so one object can be registered as every BasePlayer listener. The view always gets the
 * callback before the outside listener; progress is the one callback that skips the view.
 */
package cn.talbevan.baseplayer;

import android.util.Log;

import cn.talbevan.baseplayer.media.ShellVideoView;

public class ListenerManager implements
		BasePlayer.BufferingListener, BasePlayer.ErrorListener,
		BasePlayer.InfoListener, BasePlayer.CompletionListener,
		BasePlayer.OnPreparedListener, BasePlayer.OnSeekCompleteListener,
		BasePlayer.OnProgressListener, BasePlayer.OnVideoSizeChangedListener {

	private BasePlayer.OnPreparedListener preparedListener = null;
	private BasePlayer.OnVideoSizeChangedListener videoSizeChangedListener = null;
	private BasePlayer.CompletionListener completionListener = null;
	private BasePlayer.ErrorListener errorListener = null;
	private BasePlayer.BufferingListener bufferingListener = null;
	private BasePlayer.InfoListener infoListener = null;
	
	private BasePlayer.OnSeekCompleteListener seekCompleteListener = null;
	private BasePlayer.OnProgressListener progressListener = null; //进度监听通知
	
	/**
	 * Receives every callback but onProgress, with null in place of the MediaPlayer argument, so
	 * it must be non-null before any callback arrives.
	 */
	private ShellVideoView sv = null;
	
	public ListenerManager(ShellVideoView sv) {
		this.sv = sv;
	}
	
	public void setOnCompletionListener(BasePlayer.CompletionListener l) {
		completionListener = l;
	}
	
	public void setOnErrorListener(BasePlayer.ErrorListener l) {
		errorListener = l;
	}
	
	public void setOnProgressListener(BasePlayer.OnProgressListener l) {
		progressListener = l;
	}
	
	@Override
	public void onPrepared() {
		Log.i("ZhangSan", "ListenerManager onPrepared");
		sv.onPrepared(null);
		
		if (preparedListener != null) {
			preparedListener.onPrepared();
		}
	}
	
	

	@Override
	public void onCompletion() {
		sv.onCompletion(null);
		if(completionListener != null) {
			completionListener.onCompletion();
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		// Only the view is told to recompute its size; width and height are passed on unchanged to
		// the outside listener.
		sv.updateVideoSize();
		if (videoSizeChangedListener != null) {
			videoSizeChangedListener.onVideoSizeChanged(width, height);
		}
	}



	@Override
	public void onError(int what, int extra) {
		sv.onError(null, what, extra);
		if (errorListener != null) {
			errorListener.onError(what, extra);
		}
	}



	@Override
	public void onBufferingUpdate(int sourcePercent) {
		sv.onBufferingUpdate(null, sourcePercent);
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(sourcePercent);
		}
	}



	@Override
	public void onInfo(int what, int extra) {
		sv.onInfo(null, what, extra);
		if (infoListener != null) {
			infoListener.onInfo(what, extra);
		}
	}



	@Override
	public void onSeekComplete() {
		sv.onSeekComplete(null);
		if (seekCompleteListener != null) {
			seekCompleteListener.onSeekComplete();
		}
	}

	@Override
	public void onProgress(int currentPosition, int duration) {
		// Progress goes only to the outside listener and is dropped when none is set.
		if (progressListener != null) {
			progressListener.onProgress(currentPosition, duration);
		}
	}
}
