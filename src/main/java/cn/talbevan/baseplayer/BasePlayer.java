/*
 * Gives the screens and the music service one playback interface and picks the engine behind it
 * from the address alone. create() tests the address with isExoUri() and builds the matching
 * subclass; the subclass then supplies every abstract engine call and keeps the listeners handed
 * to it in the protected fields. The constructor only stores the context, view and address;
 * making, preparing and releasing the engine is left to init(), prepareAsync() and release() in
 * the subclass. stopPlayback() only pauses, so a screen that leaves must still call destroy() to
 * free the engine.
 */
package cn.talbevan.baseplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.Locale;

/**
 * Base of the two playback adapters. ExoPlayerAdapter plays the HLS addresses (.m3u8 / .hls),
 * MediaPlayerAdapter everything else, local downloaded files included. create() makes the right
 * one for an address; ShellVideoView and MusicService only talk to this class.
 */
public abstract class BasePlayer {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface CompletionListener {
		void onCompletion();
	}

	public interface ErrorListener {
		void onError(int what, int extra);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}

	public interface BufferingListener {
		void onBufferingUpdate(int percent);
	}

	public interface InfoListener {
		void onInfo(int what, int extra);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete();
	}

	public interface OnProgressListener {
		void onProgress(int currentPosition, int duration);
	}

	public interface StatusListener {
		void onStatusChanged(String status);
	}

	protected Context mContext;
	protected SurfaceView surfaceView;
	protected Uri mUri;
	protected String mUrl;
	protected Surface mSurface;
	// 0 缓冲, 1 准备中, 2 就绪, 3 空闲, 4 结束, -1 未知
	protected int mPlayState = 3;

	protected OnPreparedListener preparedListener;
	protected CompletionListener completionListener;
	protected ErrorListener errorListener;
	protected OnVideoSizeChangedListener videoSizeChangedListener;
	protected BufferingListener bufferingListener;
	protected InfoListener infoListener;
	protected OnSeekCompleteListener seekCompleteListener;
	protected OnProgressListener progressListener;
	protected StatusListener statusListener;

	/**
	 * The engine under the adapter (a MediaPlayer or an ExoPlayerCore); null once released or when
	 * the address could not be used.
	 */
	public Object mediaPlayer;

	/**
	 * mUrl is the string form of uri and stays null when the player is built without an address;
	 * subclasses read both forms.
	 */
	public BasePlayer(Context context, SurfaceView surfaceView, Uri uri) {
		this.mContext = context;
		this.surfaceView = surfaceView;
		this.mUri = uri;
		if (uri != null) {
			this.mUrl = uri.toString();
		}
	}

	/**
	 * HLS addresses go to ExoPlayer (API 16 and up); everything else, including downloaded files,
	 * to MediaPlayer.
	 */
	public static boolean isExoUri(Uri uri) {
		// Below API 16 the answer is always false, so every address, HLS included, goes to
		// MediaPlayerAdapter there.
		if (uri == null || Build.VERSION.SDK_INT < 16) {
			return false;
		}
		String url = uri.toString().toLowerCase(Locale.US);
		return url.contains(".m3u8") || url.contains(".hls");
	}

	/**
	 * A null uri fails isExoUri and so yields a MediaPlayerAdapter.
	 */
	public static BasePlayer create(Context context, SurfaceView surfaceView, Uri uri) {
		if (isExoUri(uri)) {
			return new ExoPlayerAdapter(context, surfaceView, uri);
		}
		return new MediaPlayerAdapter(context, surfaceView, uri);
	}

	/**
	 * Answers whatever isLive() answers, which here is false unless a subclass overrides isLive().
	 */
	public boolean isExoPlayer() {
		return isLive();
	}

	public boolean isLive() {
		return false;
	}

	/**
	 * Alias of setOnBufferingUpdateListener.
	 */
	public void setOnBufferingListener(BufferingListener l) {
		setOnBufferingUpdateListener(l);
	}

	/**
	 * Alias of clearSurface.
	 */
	public void releaseSurface(Surface surface) {
		clearSurface(surface);
	}

	/**
	 * Stops the sound at once; the player is released by destroy().
	 */
	public void stopPlayback() {
		// Pauses only while playing, so an engine that is idle or not yet prepared gets no pause
		// call.
		if (isPlaying()) {
			pause();
		}
	}

	public void destroy() {
		release();
	}

	/**
	 * "mm:ss/mm:ss" of position and duration.
	 */
	protected String formatProgress(int position, int duration) {
		return formatTime(position) + "/" + formatTime(duration);
	}

	/**
	 * Negative times count as 0 and minutes do not wrap at 60. Example: 125500 ms gives 125 s, 2
	 * min 5 s, "02:05"; 3723000 ms gives "62:03"; -300 gives "00:00".
	 */
	public static String formatTime(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	public abstract void init();

	public abstract void pause();

	public abstract void release();

	public abstract void prepareAsync();

	public abstract void reset();

	public abstract void start();

	public abstract boolean isPlaying();

	public abstract void setSurface(Surface surface);

	public abstract void clearSurface(Surface surface);

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();

	public abstract long getDuration();

	public abstract long getCurrentPosition();

	public abstract void seekTo(int msec);

	public abstract void setUrl(Uri uri);

	public abstract void setOnPreparedListener(OnPreparedListener l);

	public abstract void setOnCompletionListener(CompletionListener l);

	public abstract void setOnErrorListener(ErrorListener l);

	public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

	public abstract void setOnBufferingUpdateListener(BufferingListener l);

	public abstract void setOnInfoListener(InfoListener l);

	public abstract void setOnSeekCompleteListener(OnSeekCompleteListener l);

	public abstract void setOnProgressListener(OnProgressListener l);
}
