/*
 * Adapts android.media.MediaPlayer to the BasePlayer interface. init sets the data source through
 * setUrl, hooks the MediaPlayer callbacks to the BasePlayer listeners and starts a once-a-second
 * thread that posts progress and reports stalls. Three volatile flags track whether a source is
 * set, whether preparation has finished and whether a start is waiting for it. Getters and pause
 * return defaults or do nothing until prepared, and a start before that is deferred to onPrepared.
 * setUrl with a new Uri releases the old MediaPlayer, builds a new one and runs init again.
 */
package cn.talbevan.baseplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.talbevan.baseplayer.media.ShellVideoView;
import cn.talbevan.utils.LogOut;

import java.io.File;
import java.io.FileInputStream;

public class MediaPlayerAdapter extends BasePlayer implements Runnable {

	/**
	 * Shadows the base class field of the same name; the code assigns both together through
	 * super.mediaPlayer.
	 */
	private MediaPlayer mediaPlayer = null;
	private int bufferPercent = 0;
	/**
	 * Kept open for a local file source so its descriptor stays valid while the player reads it;
	 * closed in releasePlayer and reset.
	 */
	FileInputStream fileStream = null;
	private boolean running = true;
	
	// 用来计算缓冲超时
	private int lastPosition = 0;
	/**
	 * Milliseconds of playing time without forward progress, grown by the update thread.
	 */
	private int timeoutCount = 0;
	
	private MediaPlayerHandler handler = null;
	private Thread thread = null;
	// 数据源已设置 / 已准备好 / 准备完成前收到的播放请求
	private volatile boolean sourceSet = false;
	private volatile boolean prepared = false;
	private volatile boolean startRequested = false;
	
	public MediaPlayerAdapter(Context context, SurfaceView surfaceView, Uri uri) {
		super(context, surfaceView, uri);
		
		if (mUri == null)
			return;
		
		// Any non-null Uri is taken as its string here, with no scheme or file check.
		mUrl = uri.toString();
		if (this.surfaceView != null && Build.VERSION.SDK_INT < 15){
			this.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mediaPlayer = new MediaPlayer();
		super.mediaPlayer = mediaPlayer;
	}
	
	@Override
	public void init() {

		try {
			// Re-arms the loop after release; a thread that has already ended is replaced below.
			running = true;
			
			// Stream type and screen-on are set before the data source and before any prepare.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mediaPlayer.setScreenOnWhilePlaying(true);

			// Since the Uri equals mUri, this takes the source-setting branch of setUrl, not the
			// rebuild branch.
			setUrl(mUri);

			mediaPlayer
					.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.i("ZhangSan", "MediaPlayer onPrepared");
							// Marks preparation done and runs any start asked for earlier, before
							// telling the prepared listener.
							prepared = true;
							if (startRequested) {
								startRequested = false;
								mp.start();
							}
							if (preparedListener != null) {
								preparedListener.onPrepared();
							}
						}
					});

			mediaPlayer
					.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Log.i("xxx", "MediaPlayer onError:"+what+"/"+extra);
							if (errorListener != null) {
								errorListener.onError(what, extra);
							}
							// Returning true marks the error handled, so MediaPlayer does not go
							// on to call the completion listener.
							return true;
						}
					});

			mediaPlayer
					.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {

						@Override
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {
							bufferPercent = percent;
							if (bufferingListener != null) {
								bufferingListener.onBufferingUpdate(percent);
							}
						}
					});

			mediaPlayer
					.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {

						@Override
						public void onVideoSizeChanged(MediaPlayer mp,
								int width, int height) {
							if (videoSizeChangedListener != null) {
								videoSizeChangedListener.onVideoSizeChanged(width, height);
							}
						}
					});

			mediaPlayer
					.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {

						@Override
						public boolean onInfo(MediaPlayer mp, int what,
								int extra) {
							if (infoListener != null) {
								infoListener.onInfo(what, extra);
							}
							return true;
						}
					});
			mediaPlayer
					.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if(completionListener != null) {
								completionListener.onCompletion();
							}
						}
					});
			mediaPlayer
					.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
						
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							// After a seek the new position is posted as progress at once instead
							// of waiting for the next update tick.
							int currentPosition = (int)getCurrentPosition();
							int duration = (int)getDuration();
							
							if (duration > 0 && currentPosition >= 0) {
								String time = formatProgress(currentPosition, duration);
								// 99: 进度消息
								Message msg = Message.obtain(handler, 99, currentPosition, duration, time);
								msg.sendToTarget();
							}
							
							if (seekCompleteListener != null) {
								seekCompleteListener.onSeekComplete();
							}
						}
						
					});

		} catch (Exception e) {
			Log.i("ZhangSan", "MediaPlayer exception "+e.getMessage());
			Log.i("xxx", "MediaPlayer exception "+e.getMessage());
		}
		
		// The handler uses the calling thread's looper if it has one, otherwise the main looper;
		// without a handler no update thread starts.
		Looper looper = Looper.myLooper();
		if (looper != null)
			handler = new MediaPlayerHandler(looper);
		else {
			looper = Looper.getMainLooper();
			if (looper != null)
				handler = new MediaPlayerHandler(looper);
		}
		
		// A thread still alive from an earlier init keeps running, so init after setUrl does not
		// start a second one.
		if (handler == null || (thread != null && thread.isAlive()))
			return;
		
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void pause() {
		// Cancels a start still waiting for preparation; an unprepared MediaPlayer is not paused.
		startRequested = false;
		if (mediaPlayer != null && prepared) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void release() {
		running = false;
		releasePlayer();
	}

	public void releasePlayer() {
		if (mediaPlayer != null) {
			// A released MediaPlayer cannot be reused, so both references and all three flags are
			// cleared; setUrl creates a new one.
			mediaPlayer.release();
			
			mSurface = null;
			mediaPlayer = null;
			super.mediaPlayer = null;
			sourceSet = prepared = startRequested = false;
			
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
		}
		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (Exception e) {
			}
			
			fileStream = null;
		}
	}

	@Override
	public void prepareAsync() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				// No usable data source: reported as a MediaPlayer error once this call returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errorListener != null) {
							errorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
						}
					}
				});
			}
		}

	}

	@Override
	public void reset() {
		if (mediaPlayer != null) {
			// reset returns the MediaPlayer to idle, so sourceSet is cleared and the next setUrl
			// with the same Uri sets the source again.
			mediaPlayer.reset();
			sourceSet = prepared = startRequested = false;
		}
		
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		lastPosition = 0;

		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (Exception e) {
			}
			
			fileStream = null;
		}
	}

	@Override
	public void start() {
		// A start before prepare finishes is kept and done in onPrepared.
		if (mediaPlayer != null && !prepared) {
			startRequested = true;
		} else if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void setSurface(Surface surface) {
		// Ignored for a null or invalid surface; from API 14 the Surface is set directly, below
		// that the SurfaceView's holder is used as the display.
		if (mediaPlayer != null && surface != null && surface.isValid()) {
			if (Build.VERSION.SDK_INT >= 14) {
				mediaPlayer.setSurface(surface);
			} else if (surfaceView != null){
				mediaPlayer.setDisplay(surfaceView.getHolder());
			}

			mSurface = surface;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void clearSurface(Surface surface) {
		if (mediaPlayer != null) {
			mSurface = null;
			if (Build.VERSION.SDK_INT >= 14)
				mediaPlayer.setSurface(null);
		}
	}

	@Override
	public int getVideoHeight() {
		if (mediaPlayer != null) {
			return mediaPlayer.getVideoHeight();
		}

		return 0;
	}

	@Override
	public int getVideoWidth() {
		if (mediaPlayer != null) {
			return mediaPlayer.getVideoWidth();
		}

		return 0;
	}

	@Override
	public long getDuration() {
		// Returns 0 until onPrepared has run, keeping these calls away from MediaPlayer states
		// where they are not valid.
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getDuration();
		}

		return 0;
	}

	@Override
	public long getCurrentPosition() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getCurrentPosition();
		}

		return 0;
	}

	@Override
	public void seekTo(int msec) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
			
			// The stall baseline moves to the seek target, so after seeking from 60000 back to
			// 30000 a reading of 31000 still counts as progress and resets the count.
			lastPosition = msec;
		}
	}

	@Override
	public void setUrl(Uri uri) {
		try {
			// A different non-null Uri rebuilds everything: release, new MediaPlayer, then init,
			// which calls back here with the same Uri and sets the source.
			if (uri != null && !uri.equals(mUri)) {
				releasePlayer();
				mUri = uri;
				mediaPlayer = new MediaPlayer();
				super.mediaPlayer = mediaPlayer;
				init();
				return;
			}
			
			mUri = uri;

			// sourceSet lets the data source be set once per MediaPlayer, however often init or
			// setUrl run.
			if (mediaPlayer != null && !sourceSet) {
				sourceSet = true;
				if (mUri.getScheme() != null) {
					if (Build.VERSION.SDK_INT == 19) {
						mediaPlayer.setDataSource(mUri.toString());
					} else {
						mediaPlayer.setDataSource(mContext, mUri);
					}
					
				} else if (mUri.toString().trim().length() > 0) {
					// 本地文件跳过前 2298 字节
					File file = new File(mUri.getPath());
					// The length passed is the file length minus the skipped bytes, so the range
					// ends at the end of the file: a 10000-byte file plays bytes 2298 to 9999,
					// length 7702.
					fileStream = new FileInputStream(file);
					mediaPlayer.setDataSource(fileStream.getFD(), 2298L,
							file.length() - 2298L);
				}
			}
		} catch (Exception e) {
			Log.i("ZhangSan", "MediaPlayer setUri exception"+e);
		}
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
		// One round per second until release or until the hosting Activity finishes.
		while (running) {
			try {
				if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
					running = false;
					break;
				}
				
				boolean isPlaying =  isPlaying();
				// Stall checking needs playback plus either a ShellVideoView reporting ready or a
				// set surface.
				boolean needCheckStall = false;
				
				if (surfaceView != null && surfaceView instanceof ShellVideoView) {
					needCheckStall = ((ShellVideoView)surfaceView).isReady() && isPlaying;
				}
				
				// Any set surface turns the check on while playing.
				if (mSurface != null && isPlaying) {
					needCheckStall = true;
				}
				
				Log.v("xxx", "mediaplayer="+isPlaying+",timeoutCount="+timeoutCount+",url="+mUrl);
					
				if (needCheckStall) {
					// Each checked tick adds 1000 ms and any forward move resets it, so 15 ticks
					// in a row without progress reach 15000 and trigger one timeout.
					timeoutCount += 1000;
					int currentPosition = (int)getCurrentPosition();
					int duration = (int)getDuration();
					
					if (lastPosition < currentPosition) {
						timeoutCount = 0;
					}
					
					// Progress and the stall baseline update only while the duration is positive.
					if (currentPosition >= 0 && duration > 0) {
						
						if (isPlaying) {
							String time = formatProgress(currentPosition, duration);
							Message msg = Message.obtain(handler, 99, currentPosition, duration, time);
							msg.sendToTarget();
							lastPosition = currentPosition;
						}
					}
					
					// 进度长时间未前进，按超时处理(141020)
					if (timeoutCount >= 15000) {
						// Unlike progress, the timeout is delivered directly on this worker
						// thread, not through the handler.
						if (surfaceView != null && surfaceView instanceof ShellVideoView) {
							((ShellVideoView) surfaceView).getListenManager().onError(141020, timeoutCount);
						} else if (errorListener != null) {
							errorListener.onError(141020, timeoutCount);
						}
						
						timeoutCount = 0;
					}
				}
				
				Thread.sleep(1000);
				
			} catch (Exception e) {
				LogOut.err(e);
				// The sleep above was skipped: the loop still waits a second before the next round.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	/**
	 * Called from the handler, so it runs on the handler's looper thread.
	 */
	private void notifyProgress(Message msg) {
		if (progressListener != null) {
			progressListener.onProgress(msg.arg1, msg.arg2);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class MediaPlayerHandler extends Handler {
		
		MediaPlayerHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Only progress messages are handled; exceptions from the listener are swallowed.
				switch (msg.what) {
				case 99:
					notifyProgress(msg);
					break;
				}
			} catch (Exception e) {
			}
		}

	}
}
