/*
 * Adapts an ExoPlayerCore to the BasePlayer interface. The constructor or setUrl turns the Uri
 * into a URL string, picks an HLS or plain data source factory from it and builds the core, and
 * init registers this object for core events and starts a once-a-second update thread. Core state
 * and error callbacks are mapped to the BasePlayer listeners and status texts. The update thread
 * reports buffering changes, replays a seek queued before the core existed, and posts progress and
 * stall-timeout messages to a main-looper handler. The fields player and mediaPlayer are set and
 * cleared together.
 */
package cn.talbevan.baseplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import cn.talbevan.baseplayer.exo.ExoPlayerCore;
import cn.talbevan.baseplayer.exo.HlsDataSourceFactory;
import cn.talbevan.baseplayer.exo.UriDataSourceFactory;
import cn.talbevan.baseplayer.media.ShellVideoView;

import java.io.File;

/**
 * Serves both as the core's event listener and as the Runnable of the update thread started in
 * init.
 */
public class ExoPlayerAdapter extends BasePlayer implements ExoPlayerCore.ExoEventListener, Runnable {

	private ExoPlayerCore player = null;
	private int videoWidth;
	private int videoHeight;

	// 播放器尚未创建时暂存的跳转请求，由更新线程补做
	private boolean pendingSeek = false;
	/**
	 * Read and cleared by run; while the core is still null the replayed seekTo queues it again,
	 * so the request is retried every second until a core exists.
	 */
	private int pendingSeekPosition = 0;
	
	private String sourceUrl = null;
	
	private int lastBufferedPercentage = 0; //上一次的缓冲百分比
	/**
	 * Cleared by release or when the hosting Activity is finishing; init sets it again.
	 */
	private boolean running = true;
	private int lastPosition = 0; //上一次的播放进度
	private int stallTimeout = 0; //播放进度未前进的累计时间(毫秒)
	/**
	 * Created in init on the main looper; without it no update thread is started.
	 */
	private ExoPlayerHandler handler = null;
	private Thread updateThread = null;
	
	public ExoPlayerAdapter(Context context, SurfaceView surfaceView, Uri uri) {
		super(context, surfaceView, uri);
		
		// Without a Uri or a usable URL no core is created and player stays null, so most playback
		// methods below do nothing or return defaults.
		if (mUri == null)
			return;
		
		mUrl = getUrlFromUri(mUri);
		if (mUrl == null)
			return;
		
		// The base class's mediaPlayer field is pointed at the same core.
		player = new ExoPlayerCore(createMediaSourceFactory());
		mediaPlayer = player;
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public void init() {
		Log.i("ZhangSan", "ExoPlayer init url = " + mUrl);

		// Keeps the screen on while an Activity hosts the player; releasePlayer clears the flag.
		if (mContext != null && mContext instanceof Activity) {
			((Activity) mContext).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		if (player == null)
			return;
		
		player.setEventListener(this);
		// Starts the core from position zero; this goes straight to the core and does not touch
		// lastPosition or the seek listener.
		player.seekTo(0L);
		
		// The handler uses the main looper, so progress and timeout notifications reach listeners
		// on the main thread whichever thread calls init.
		Looper looper = Looper.getMainLooper();
		if (looper != null)
			handler = new ExoPlayerHandler(looper);
		
		// One update thread at a time. After setUrl the same thread keeps running and reads the new
		// player field; after release the loop is re-armed, and a thread that has ended is replaced.
		running = true;
		if (handler == null || (updateThread != null && updateThread.isAlive()))
			return;
		
		updateThread = new Thread(this);
		updateThread.start();
	}

	@Override
	public void pause() {
		Log.i("ZhangSan", "ExoPlayer pause");
		if (player != null) {
			// Only clears play-when-ready; the core keeps its state and start resumes it.
			player.setPlayWhenReady(false);
		}
	}

	@Override
	public void release() {
		Log.i("ZhangSan", "ExoPlayer releaseMediaPlayer");
		// Stops the update loop; the thread exits after its current one-second sleep.
		running = false;
		releasePlayer();
	}

	/**
	 * Unlike release it leaves running set, so setUrl can drop the old core while the update
	 * thread keeps polling and picks up the next one.
	 */
	public void releasePlayer() {
		Log.i("ZhangSan", "ExoPlayer releasePlayer");
		if (player != null) {
			player.setPlayWhenReady(false);
			player.stop();
			player.release();
			
			mSurface = null;
			player = null;
			mediaPlayer = null;
			videoWidth = 0;
			videoHeight = 0;
			
			if (handler != null) {
				// Drops progress and timeout messages already queued for the old core so they are
				// not delivered after release.
				handler.removeCallbacksAndMessages(null);
			}
		}
		// Runs even when no core existed, so the keep-screen-on flag is cleared in every case.
		if (mContext != null && mContext instanceof Activity) {
			((Activity) mContext).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void prepareAsync() {
		Log.i("ZhangSan", "ExoPlayer prepareAsync");
		if (player != null) {
			// Playback begins as soon as the core reaches the ready state, where
			// onPlayerStateChanged fires the prepared listener.
			player.prepare();
			player.setPlayWhenReady(true);
		}
	}

	@Override
	public void reset() {
		Log.i("ZhangSan", "ExoPlayer reset");
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		
		// Only clears queued messages and the stall baseline; the core itself is left as it is.
		lastPosition = 0;
	}

	@Override
	public void start() {
		Log.i("ZhangSan", "ExoPlayer start");
		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}
	
	@Override
	public boolean isPlaying() {
		if (player == null) {
			return false;
		}
		
		boolean isPlaying = player.isPlaying();
		int state = player.getPlaybackState();

		// 1 等待、2 准备播放、3 缓冲、4 准备就绪 时视为播放中
		if (!isPlaying || (state != ExoPlayerCore.STATE_READY && state != ExoPlayerCore.STATE_PREPARING
				&& state != ExoPlayerCore.STATE_BUFFERING && state != ExoPlayerCore.STATE_IDLE)) {
			// Any other state, for example ended, counts as not playing even if the core reports
			// that it is playing.
			return false;
		}

		return true;
	}

	@Override
	public void setSurface(Surface surface) {
		if (player != null) {
			// prepare runs before the surface is attached, so setting a surface also starts
			// preparation; prepareAsync may call prepare again.
			player.prepare();
			player.setVideoSurface(surface);
			mSurface = surface;
		}

	}

	@Override
	public void clearSurface(Surface surface) {
		if (player != null) {
			player.setVideoSurface(null);
			mSurface = null;
		}
	}

	@Override
	public int getVideoHeight() {
		// Width and height are the last values from onVideoSizeChanged and read 0 after
		// releasePlayer.
		return videoHeight;
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public long getDuration() {
		long duration = 0;
		if (player != null) {
			duration = player.getDuration();
		}

		return duration;
	}

	@Override
	public long getCurrentPosition() {
		long position = 0;
		if (player != null) {
			position = player.getCurrentPosition();
		}
		return position;
	}

	@Override
	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
			// Moving the stall baseline to the target keeps backward seeks from looking like a
			// stall: after a seek from 60000 to 30000 ms the next tick sees 31000 > 30000 and
			// clears the count, where the old baseline of 60000 would let it grow until the
			// timeout.
			lastPosition = position;
			
			// The seek-complete listener is called right after the request is handed to the core,
			// not when the core finishes seeking.
			if (seekCompleteListener != null)
				seekCompleteListener.onSeekComplete();
		} else {
			// Stored for the update thread, which replays it once a core exists.
			pendingSeek = true;
			pendingSeekPosition = position;
		}
	}
	
	private ExoPlayerCore.DataSourceFactory createMediaSourceFactory() {
		Log.d("xxx", "mUrl=" + mUrl);
		if (mUrl.contains(".m3u8") || mUrl.contains(".hls")) {
			return new HlsDataSourceFactory(mContext, "ExoPlayer", mUrl);
		}

		return new UriDataSourceFactory(mContext, "ExoPlayer", Uri.parse(mUrl));
	}

	@Override
	public void onError(Exception e) {
		Log.i("ZhangSan", "ExoPlayer -- onError" + e);
		
		if (statusListener != null)
			statusListener.onStatusChanged("状态：出错");
		
		if (errorListener != null) {
			// Sends the last known position to the progress listener before the error, and only
			// when an error listener is set.
			reportProgress();
			// The core exception is not mapped: the error listener gets what 0 and extra 0.
			errorListener.onError(0, 0);
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, final int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.i("ZhangSan", "ExoPlayer -- onVideoSizeChanged");
		// Cached so getVideoWidth and getVideoHeight answer without querying the core.
		videoWidth = width;
		videoHeight = height;
		
		if (videoSizeChangedListener != null)
			videoSizeChangedListener.onVideoSizeChanged(width, height);
	}
	
	/**
	 * Delivers progress synchronously on the calling thread: the message only carries arg1 and
	 * arg2 to notifyProgress and is not sent through the handler. Nothing is reported while the
	 * duration is not positive.
	 */
	public void reportProgress() {
		int currentPosition = (int)getCurrentPosition();
		int duration = (int)getDuration();
		
		if (duration > 0 && currentPosition >= 0) {
			
			String time = formatProgress(currentPosition, duration);
			// 99: 进度消息
			Message msg = Message.obtain(handler, 99, currentPosition, duration, time);
			notifyProgress(msg);
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// mPlayState codes set below: 0 buffering, 1 preparing, 2 ready, 3 idle, 4 ended, -1
		// anything else.
		String text = "";

		// 1 等待、2 准备播放、3 缓冲、4 准备就绪、5 播放结束
		switch (playbackState) {
		case ExoPlayerCore.STATE_BUFFERING:
			mPlayState = 0;
			text = "状态：缓冲";
			// Buffering reports current progress and passes MediaPlayer's BUFFERING_START code to
			// the info listener, so listeners written for MediaPlayer keep working.
			reportProgress();
			if (infoListener != null)
				infoListener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			break;
		case ExoPlayerCore.STATE_IDLE:
			mPlayState = 3;
			text = "状态：等待";
			break;
		case ExoPlayerCore.STATE_PREPARING:
			mPlayState = 1;
			text = "状态：准备播放";
			break;
		case ExoPlayerCore.STATE_READY:
			mPlayState = 2;
			if (infoListener != null)
				infoListener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
			
			reportProgress();
			
			// Fires on each change to ready with play-when-ready set, which includes the end of
			// buffering, not just the first preparation.
			if (playWhenReady) {
				if (preparedListener != null)
					preparedListener.onPrepared();
			}
			
			text = "状态：准备就绪";
			break;
		case ExoPlayerCore.STATE_ENDED:
			mPlayState = 4;
			text = "状态：播放结束";
			
			if (completionListener != null)
				completionListener.onCompletion();
			
			break;
		default:
			mPlayState = -1;
			text = "状态：未知";
			break;
		}

		// Every state change, unknown ones included, sends a status text.
		if (statusListener != null) {
			statusListener.onStatusChanged(text);
		}

		Log.i("xxx", "PlayWhenReady = " + playWhenReady + " onStateChanged:" + text);
	}

	@Override
	public void setUrl(Uri uri) {
		Log.i("ZhangSan", "ExoPlayer setUrl = "+uri);
		
		// A null Uri or the one already loaded is ignored, so repeating setUrl does not restart
		// playback.
		if (uri == null || uri.equals(mUri)) {
			return;
		}
		
		// The old core is released first; running stays true, so init below reuses a live update
		// thread.
		releasePlayer();
		
		mUri = uri;
		
		mUrl = getUrlFromUri(mUri);
		Log.i("ZhangSan", "Exo mUrl = "+mUrl);
		
		// If the Uri yields no URL the adapter stays without a core until another setUrl.
		if (mUrl == null)
			return;
		
		player = new ExoPlayerCore(createMediaSourceFactory());
		mediaPlayer = player;
		init();
	}
	
	/**
	 * A Uri with a scheme is used as its full string; one without a scheme but with non-blank text
	 * is treated as a local path and accepted only if that file exists. Otherwise, or on any
	 * exception, null is returned.
	 */
	private String getUrlFromUri(Uri uri) {
		String url = null;
		try {
			if (uri.getScheme() != null) {
				url = uri.toString();
			} else if (uri.toString().trim().length() > 0) {
				File file = new File(mUri.getPath());
				if (file.exists()) {
					url = file.getPath();
				} 
			}
		}catch(Exception e) {
			Log.i("ZhangSan", "getUrlFromUri exception "+e);
		}
		
		return url;
	}
	
	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		preparedListener = l;
	}
	
	@Override
	public void setOnCompletionListener(CompletionListener l) {
		completionListener = l;
	}
	
	@Override
	public void setOnErrorListener(ErrorListener l) {
		errorListener = l;
	}
	
	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		videoSizeChangedListener = l;
	}
	
	@Override
	public void setOnBufferingUpdateListener(BufferingListener l) {
		bufferingListener = l;
	}
	
	@Override
	public void setOnInfoListener(InfoListener l) {
		infoListener = l;
	}
	
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		seekCompleteListener = l;
	}
	
	@Override
	public void setOnProgressListener(OnProgressListener l) {
		progressListener = l;
	}

	@Override
	public void run() {
		// One round per second; an exception in a round is logged and the loop goes on.
		while (running) {
			if (mContext instanceof Activity) {
				// Stops the loop once the hosting Activity is finishing, whether or not release
				// was called.
				if (((Activity) mContext).isFinishing()) {
					running = false;
					break;
				}
			}
			
			try {
				
				// Clearing the flag before seekTo lets seekTo set it again when the core is still
				// null.
				if (pendingSeek) {
					pendingSeek = false;
					seekTo(pendingSeekPosition);
				}
				
				if (player != null) {
					
					int percentage = player.getBufferedPercentage();
					// Buffering is reported only when the percentage changes, not on every tick.
					if (percentage != lastBufferedPercentage) {
						if(bufferingListener != null) {
							bufferingListener.onBufferingUpdate(percentage);
						}
						lastBufferedPercentage = percentage;
					}
				}
				
				boolean isPlaying =  isPlaying();
				boolean needCheckStall = isPlaying();
				
				if (stallTimeout > 0) {
					Log.v("xxx", "exoplayer isPlaying = " + isPlaying + ",timeoutCount=" + stallTimeout + ",url=" + mUrl);
				}

				if (needCheckStall) {
					// Each playing tick adds 1000 ms and any forward move resets it, so 15 ticks
					// in a row without progress reach 15000. Example: lastPosition 5000 and the
					// position stuck at 5000 for 15 seconds give 15000 and one timeout message
					// with arg1 15000.
					stallTimeout += 1000;
					int currentPosition = (int)getCurrentPosition();
					int duration = (int)getDuration();
					
					if (lastPosition < currentPosition) {
						stallTimeout = 0;
					}
					
					// Progress, and with it the stall baseline, are updated only while the
					// duration is positive.
					if (currentPosition >= 0 && duration > 0) {
						
						if (isPlaying) {
							String time = formatProgress(currentPosition, duration);
							Message msg = Message.obtain(handler, 99, currentPosition, duration, time);
							msg.sendToTarget();
							lastPosition = currentPosition;
						}
					}
					
					// 进度长时间未前进，按超时处理(141020)
					if (stallTimeout >= 15000) {
						// Sent through the handler so notifyTimeout runs on the main thread; the
						// count restarts at zero, so a continuing stall is reported again after
						// another 15 seconds.
						Message msg = Message.obtain(handler, 141020, stallTimeout, 0);
						msg.sendToTarget();
						stallTimeout = 0;
					}
				}
				
				Thread.sleep(1000);
				
			} catch (Exception e) {
				Log.i("ZhangSan", "updatePlayerTime " + e);
				// The sleep above was skipped: the loop still waits a second before the next round.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	/**
	 * Runs on whichever thread calls it: the main thread through the handler, or the caller of
	 * reportProgress.
	 */
	private void notifyProgress(Message msg) {
		if (progressListener != null) {
			progressListener.onProgress(msg.arg1, msg.arg2);
		}
	}
	
	private void notifyTimeout(Message msg) {
		// Timeouts go to the ShellVideoView's listener manager when the surface view is one,
		// otherwise straight to the error listener; arg1 carries the stall time in milliseconds.
		if (surfaceView != null && surfaceView instanceof ShellVideoView) {
			((ShellVideoView) surfaceView).getListenManager().onError(141020, msg.arg1);
		} else if (errorListener != null) {
			errorListener.onError(141020, msg.arg1);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class ExoPlayerHandler extends Handler {
		
		ExoPlayerHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Exceptions from listeners are caught and logged so they do not leave handleMessage.
			try {
				super.handleMessage(msg);

				// 141020: 超时；99: 进度
				switch (msg.what) {
				case 141020:
					notifyTimeout(msg);
					break;
				case 99:
					notifyProgress(msg);
					break;
				}
			} catch (Exception e) {
				Log.i("ZhangSan", "handleMessage " + e);
			}
		}

	}

}
