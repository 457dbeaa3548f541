/*
 * Runs one ExoPlayer on its application looper and lets other threads drive it and read it without
 * blocking. Each command runs at once on that looper or is posted there, and does nothing once
 * released. The player's callbacks and most commands call refresh(), which turns ExoPlayer's state
 * into the wrapper's codes and caches the play flag, duration, position with the clock time it was
 * read, and the buffered percentage in volatile fields. Getters called from other threads queue at
 * most one refresh and answer from the cache, moving the position on by the elapsed time while
 * playing. prepare() sets up the source before anything plays; release() ends the core for good
 * and drops the listener.
 */
package cn.talbevan.baseplayer.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * The project's wrapper over ExoPlayer 2. It reports the states as ExoPlayerAdapter reads them
 * (1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended), on every state change and on every change
 * of playWhenReady, together with errors and video sizes, on the thread that made it (the
 * player's application looper). Calls from other threads (the adapter's update loop) are handed to
 * that thread; their getters answer from the last values read there.
 */
public class ExoPlayerCore {

	/**
	 * These are the wrapper's own codes and differ from ExoPlayer's Player.STATE_* values, so
	 * compare getPlaybackState() only against these constants.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	public interface ExoEventListener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onError(Exception e);

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	/**
	 * Builds the media source for one address.
	 */
	public static abstract class DataSourceFactory {
		protected final Context context;
		protected final String userAgent;

		protected DataSourceFactory(Context context, String userAgent) {
			this.context = context;
			this.userAgent = userAgent;
		}

		/**
		 * http(s) through DefaultHttpDataSource with the user agent; files and assets as
		 * DefaultDataSource reads them.
		 */
		protected DataSource.Factory createDataSourceFactory() {
			DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
					.setUserAgent(userAgent)
					.setAllowCrossProtocolRedirects(true);
			return new DefaultDataSource.Factory(context, httpFactory);
		}

		public abstract MediaSource createMediaSource();
	}

	private final DataSourceFactory factory;
	private final ExoPlayer player;
	private final Handler handler;
	private ExoEventListener listener;

	/**
	 * sourceSet keeps the media source from being set twice; readyOnce tells first-time loading
	 * (PREPARING) from later rebuffering (BUFFERING). All three flags are touched only on the
	 * player's thread.
	 */
	private boolean sourceSet = false;
	private boolean readyOnce = false;
	private boolean released = false;
	/**
	 * Guarded by this object's monitor; true while a refresh is posted and has not yet run.
	 */
	private boolean refreshPending = false;

	// Last values read on the player's thread.
	private volatile int state = STATE_IDLE;
	private volatile boolean playWhenReady = false;
	private volatile long position = 0;
	/**
	 * elapsedRealtime() at the moment position was read, used by getCurrentPosition() to move the
	 * position on.
	 */
	private volatile long positionTime = 0;
	private volatile long duration = 0;
	private volatile int bufferedPercentage = 0;

	public ExoPlayerCore(DataSourceFactory factory) {
		this.factory = factory;
		// ExoPlayer's application looper is the looper of the thread that builds it (the main
		// looper if that thread has none), so that thread is where callbacks and posted commands
		// run.
		player = new ExoPlayer.Builder(factory.context).build();
		handler = new Handler(player.getApplicationLooper());
		player.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int playbackState) {
				// Refreshing first makes the listener receive the new state and play flag rather
				// than the previous ones.
				refresh();
				report();
			}

			@Override
			public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
				refresh();
				// ENDED is reported once, on its own change.
				if (state != STATE_ENDED) {
					report();
				}
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				// After an error ExoPlayer is idle, so the cache reads STATE_IDLE by the time
				// onError runs.
				refresh();
				if (listener != null) {
					listener.onError(error);
				}
			}

			@Override
			public void onVideoSizeChanged(VideoSize videoSize) {
				// Passed straight through; the cached values are not refreshed for a size change.
				if (listener != null) {
					listener.onVideoSizeChanged(videoSize.width, videoSize.height,
							videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
				}
			}
		});
	}

	/**
	 * release() sets the listener back to null, so events stop after it.
	 */
	public void setEventListener(ExoEventListener listener) {
		this.listener = listener;
	}

	private void report() {
		// A report queued before release() ran is dropped.
		if (listener != null && !released) {
			listener.onPlayerStateChanged(playWhenReady, state);
		}
	}

	private boolean onPlayerThread() {
		return Looper.myLooper() == player.getApplicationLooper();
	}

	private void runOnPlayerThread(Runnable task) {
		// Running inline on the player's thread keeps a command ahead of later code on that
		// thread; posted commands run in the order they were posted.
		if (onPlayerThread()) {
			task.run();
		} else {
			handler.post(task);
		}
	}

	/**
	 * Reads the player's values; runs on the player's thread.
	 */
	private void refresh() {
		// A released player must not be queried, so the cache keeps its last values.
		if (released) {
			return;
		}
		int exoState = player.getPlaybackState();
		switch (exoState) {
		case Player.STATE_BUFFERING:
			// Example: after prepare() ExoPlayer buffers and this gives PREPARING (2); once READY
			// has been seen, buffering again gives BUFFERING (3).
			state = readyOnce ? STATE_BUFFERING : STATE_PREPARING;
			break;
		case Player.STATE_READY:
			readyOnce = true;
			state = STATE_READY;
			break;
		case Player.STATE_ENDED:
			state = STATE_ENDED;
			break;
		default:
			// ExoPlayer's IDLE, and any other value, maps to STATE_IDLE.
			state = STATE_IDLE;
			break;
		}
		playWhenReady = player.getPlayWhenReady();
		long d = player.getDuration();
		// Before the duration is known ExoPlayer answers C.TIME_UNSET; it is cached as 0, which
		// getCurrentPosition() takes as "no limit".
		duration = d == C.TIME_UNSET ? 0 : d;
		position = player.getCurrentPosition();
		positionTime = SystemClock.elapsedRealtime();
		bufferedPercentage = player.getBufferedPercentage();
	}

	/**
	 * Off the player's thread: asks for fresh values, answering meanwhile from the last ones.
	 */
	private void refreshFromOtherThread() {
		if (onPlayerThread()) {
			refresh();
			return;
		}
		// Coalesces requests: a loop that calls several getters before the post runs queues one
		// refresh, not one per call.
		synchronized (this) {
			if (refreshPending) {
				return;
			}
			refreshPending = true;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (ExoPlayerCore.this) {
					// Cleared before refreshing so a getter called after this point can queue the
					// next refresh.
					refreshPending = false;
				}
				refresh();
			}
		});
	}

	/**
	 * Prepares the source once; again only after the player fell back to idle (stop or error).
	 */
	public void prepare() {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				// The source is built once per core; after stop() the same source is prepared
				// again.
				if (!sourceSet) {
					player.setMediaSource(factory.createMediaSource());
					sourceSet = true;
				}
				// Only an idle player is prepared, so a second prepare() while loading or playing
				// does nothing. readyOnce is reset so the new load reports PREPARING again.
				if (player.getPlaybackState() == Player.STATE_IDLE) {
					readyOnce = false;
					player.prepare();
					// Caches PREPARING at once, before the first state callback arrives.
					refresh();
				}
			}
		});
	}

	public void setPlayWhenReady(final boolean playWhenReady) {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					player.setPlayWhenReady(playWhenReady);
				}
			}
		});
	}

	public void stop() {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					// stop() takes the player back to idle but keeps the source, so prepare() can
					// start it again.
					player.stop();
					refresh();
				}
			}
		});
	}

	public void release() {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				// Set first so commands and refreshes still queued on the handler return without
				// touching the player; removeCallbacksAndMessages drops those not yet run.
				released = true;
				listener = null;
				handler.removeCallbacksAndMessages(null);
				player.release();
			}
		});
	}

	public void seekTo(final long positionMs) {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					player.seekTo(positionMs);
					// Caches the target position at once, so a getter called right after the seek
					// does not answer with the old spot.
					refresh();
				}
			}
		});
	}

	/**
	 * Playing means asked to play and buffering or ready.
	 */
	public boolean isPlaying() {
		refreshFromOtherThread();
		// PREPARING counts as playing, so a player asked to play is "playing" while its first data
		// loads.
		return playWhenReady && (state == STATE_PREPARING || state == STATE_BUFFERING || state == STATE_READY);
	}

	public int getPlaybackState() {
		refreshFromOtherThread();
		return state;
	}

	/**
	 * null takes the surface away.
	 */
	public void setVideoSurface(final Surface surface) {
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				// Clearing the surface keeps the player going with no video output.
				if (surface == null) {
					player.clearVideoSurface();
				} else {
					player.setVideoSurface(surface);
				}
			}
		});
	}

	public long getDuration() {
		refreshFromOtherThread();
		return duration;
	}

	public long getCurrentPosition() {
		refreshFromOtherThread();
		long pos = position;
		// Example: position 10000 read while ready and playing, read again 1500 ms later from
		// another thread, gives 11500, capped at the duration when that is known. On the player's
		// thread the freshly refreshed value is returned as it is.
		if (!onPlayerThread() && playWhenReady && state == STATE_READY) {
			// Values read a moment ago on the player's thread move on with the clock.
			pos += SystemClock.elapsedRealtime() - positionTime;
			if (duration > 0 && pos > duration) {
				pos = duration;
			}
		}
		return pos;
	}

	public int getBufferedPercentage() {
		refreshFromOtherThread();
		return bufferedPercentage;
	}
}
