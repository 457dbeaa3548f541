/*
 * A SurfaceView that builds a BasePlayer for a video address, drives it through a current state
 * (playState) and a requested state (targetState), and sizes itself to keep the video's aspect
 * ratio inside its parent or the whole screen. When the player is an ExoPlayer one, start, pause,
 * seek and release act at once. Otherwise they are queued on a per-view SerialExecutor, which
 * feeds a shared thread pool one task at a time, so they run in call order. The public onPrepared,
 * onSeekComplete, onCompletion and onError methods update both states and restart playback when
 * targetState is 3. Surface callbacks attach and detach the surface and take and drop audio focus,
 * and setScreenMode plus an accelerometer listener set the activity's orientation and fullscreen
 * flags.
 */
package cn.talbevan.baseplayer.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.talbevan.baseplayer.BasePlayer;
import cn.talbevan.baseplayer.ListenerManager;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.info.DeviceInfo;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.OrientationUtils;
import cn.talbevan.utils.StringUtils;

import java.io.FileInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.tsz.afinal.core.ArrayDeque;

public class ShellVideoView extends SurfaceView implements SurfaceHolder.Callback, BaseHandlerCallback{
	
	/**
	 * Holds at most 10 waiting tasks for the shared pool, and every view in the process shares it.
	 */
	private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Static to the factory, so thread names count up from 1 across all views rather than per
        // view.
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VideoViewTask #" + threadNumber.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    };
    
    /**
     * Five core threads take tasks first; further tasks wait in the 10-slot queue, and only when
     * it is full does the pool add threads, up to 128, each extra thread ending after 1 second
     * idle. With 128 busy threads and a full queue, DiscardOldestPolicy drops the oldest waiting
     * task without running it and retries the new one.
     */
    public final static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    
	/**
	 * Captured once, on the first measure where parentWidth is still 0. They serve as the
	 * normal-mode box in updateVideoLayout and as the fallback video size in updateVideoSize.
	 */
	private int parentWidth, parentHeight;
    private Uri videoUri;
    private FileInputStream dataStream;
    private Context context;
    private Activity activity;
    private int bufferPercent;
    /**
     * Cached player duration in ms; -1 means unknown and makes getDuration ask the player again.
     */
    private long duration;
    /**
     * While true, the accelerometer listener leaves the requested orientation as it is.
     */
    public boolean orientationLocked;
    private BaseHandler handler;
    
    /**
     * Each task is wrapped so that its finally block schedules the next one. Because active stays
     * non-null while a wrapped task is in flight, at most one of this view's tasks is in the pool
     * at a time, in offer order. A throwing task is logged, and the chain goes on.
     */
    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        public synchronized void execute(final Runnable runnable) {
        	tasks.offer(new Runnable() {
	            public void run() {
                	try {
                		runnable.run();
                	} catch (Throwable e) {
                		LogOut.err(e);
                	} finally {
                		scheduleNext();
                	}
            	}
            });
                
            // Starts the chain only when idle; otherwise the running task's finally block picks up
            // the new one.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // An empty queue sets active back to null, so the next execute call restarts the
            // chain.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }
    
    /**
     * One queue per view, so tasks from different views can still run side by side in the shared
     * pool.
     */
    private SerialExecutor serialExecutor = new SerialExecutor();
        
    private BasePlayer player = null;
    private SurfaceHolder surfaceHolder = null;
    
    private ListenerManager listenManager = null;
    
	/**
	 * Position in ms that onPrepared should restore. It is set by pause, by a release that keeps
	 * state, and by seekTo before the player is ready.
	 */
	private int seekWhenPrepared;   
    /**
     * True from the end of createMediaPlayer's wiring until doRelease; isInPlaybackState requires
     * it.
     */
    private boolean playerReady = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
	//播放状态: -1 错误, 0 空闲, 1 准备中, 2 已准备, 3 播放, 4 暂停, 5 结束
	private int playState = 0;
	/**
	 * Uses the same codes as playState. A value of 3 makes surfaceCreated, onPrepared and
	 * onSeekComplete call start, and 4 keeps a prepared player paused.
	 */
	private int targetState = 0;
	/**
	 * Volatile because the seek polling task reads it on a pool thread, while whichever thread
	 * calls onSeekComplete clears it.
	 */
	private volatile boolean seeking = false;
	
	//当前全屏模式: 1 普通, 0 与 2 为全屏
	private int screenMode = 1;
	
	//是否在prepare中
	private boolean inPrepare = false;
	
	//设置为何全屏方向
	private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	SensorManager sensorManager = null;
	SensorEventListener sensorListener = null;
	
	public ShellVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ShellVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShellVideoView(Context context) {
		super(context);
		init(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// If the parent still reports width 0 here, the check fails again and the size is read
		// again on a later measure.
		if (parentWidth == 0) {
			View parent = (View)getParent();
			parentWidth = parent.getWidth();
			parentHeight = parent.getHeight();
		}
	}

	private void init(Context ctx) {
		this.context = ctx;
		
		handler = new BaseHandler(this);
		
		videoWidth = videoHeight = 0;
		
        if (context instanceof Activity) {
        	activity = (Activity)context;
        }
        
		// Broadcasts a pause command on the music service action, so that audio playing elsewhere
		// stops when a view is built.
		Intent intent = new Intent("com.android.music.musicservicecommand"); //广播操作控制
        intent.putExtra("command", "pause");
    	ctx.sendBroadcast(intent);		
        // Push-buffer surfaces must be requested explicitly only on Gingerbread and older; later
        // releases ignore setType.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) {
        	getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }        
        getHolder().setFormat(PixelFormat.TRANSPARENT); 
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        playState = 0;
        targetState = 0;
        
        listenManager = new ListenerManager(this);
	}
	
	/**
	 * 切换显示模式:普通(竖屏)或全屏(横屏)
	 * @param screenMode
	 */
	public void setScreenMode(int screenMode){
		this.screenMode = screenMode;
		// The view must have been built with an Activity context, because activity is used here
		// without a null check. In fullscreen, portrait is turned into landscape, while a reverse
		// landscape already chosen by the sensor listener is kept.
		if (isLandscape()){
			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			activity.setRequestedOrientation(requestedOrientation);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Translucent status is added on KitKat and later, unless DeviceInfo.isMeizu reports
			// true.
			if (DeviceInfo.isMeizu() == false && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Passes the current video size back through the listener manager, so the layout can
		// follow the new mode.
		listenManager.onVideoSizeChanged(videoWidth,videoHeight);
	}
	
	public boolean isLandscape(){
		return screenMode == 0 || screenMode == 2;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		Log.d("xxx", "surfaceChanged_" + playState + ":" + targetState);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("xxx", "surfaceCreated_" + playState + ":" + targetState);
		// Kept so that a player created later can be given this surface in createMediaPlayer.
		this.surfaceHolder = holder;

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) {
        	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        
        // A player built before the surface existed gets the surface now, and a pending play
        // request (targetState 3) resumes.
        if (player != null) {
        	player.setSurface(surfaceHolder.getSurface());
        	if(targetState == 3){
        		start();
        	}	
        }
        
        requestAudioFocus();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("xxx", "surfaceDestroyed_" + playState + ":" + targetState);
		
		if (player != null) {
			// Pauses and detaches without touching targetState, so a later surfaceCreated restarts
			// playback if play was requested.
			player.pause();
			player.releaseSurface(surfaceHolder.getSurface());
		}

		this.surfaceHolder = null;
		abandonAudioFocus();
	}
	
	public boolean isCurrentUri(String uri) {
		// Returns false when no address is set or the argument is empty; otherwise it compares
		// parsed Uri values.
		if (videoUri != null && !StringUtils.isEmpty(uri)) {
			return videoUri.equals(Uri.parse(uri));
		}
		
		return false;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	private void setVideoURI(Uri uri) {
		// Setting the same URI again does nothing unless it failed or ended. Use replay to reload it.
		if(videoUri == null || !videoUri.equals(uri) || playState == -1 || playState == 5) {
			videoUri = uri;
	        seekWhenPrepared = 0;
			playState = 0;
			targetState = 0;
			// Color 0 makes the view's background fully transparent.
			setBackgroundColor(0);
			
			Log.i("xxx", "ShellVideoView setVideoURI:" + uri);
			reloadVideo();
		}
	}

	public void setSeekWhenPrepared(int seekMs) {
		seekWhenPrepared = seekMs;
	}
	
	public void replay() {
		Log.i("xxx", "Run replay");
		// Reopens the current address while keeping targetState and seekWhenPrepared, and the
		// release inside openVideo saves the position if the video was playing.
		reloadVideo();
	}
	
	private void reloadVideo() {
		setupVideoData();
		requestLayout();
		invalidate();
	}

	private synchronized void setupVideoData() {
		// Returns without opening anything when there is no address or its path is empty.
		if (videoUri == null || videoUri.getPath().isEmpty()) {
			Log.d("xxx", "mUri is empty" + videoUri);
			return;
		}

		Log.i("xxx", "setupVideoData, uri=" + videoUri);
		openVideo();
	}
	
	/**
	 * Before a player exists, the choice comes from the address, so release and create take the
	 * same direct or queued path.
	 */
	public boolean isUsingExoPlayer() {
		if (player != null) {
			return player.isExoPlayer();
		} else {
			return BasePlayer.isExoUri(videoUri);
		}
	}

	private void openVideo() {
		// Release with resetState false keeps the requested state. For non-Exo players, both the
		// release and the creation go into the serial queue in that order, so the new player is
		// never built before the old one is destroyed.
		releaseOnExecutor(false);
		if (isUsingExoPlayer()) {
			createMediaPlayer();
			
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					createMediaPlayer();
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	Log.i("xxx", "createMediaPlayer1 " + e);
	        }			
		}
	}
	
	private synchronized void createMediaPlayer() {
		try {
			Log.i("xxx", "_createMediaPlayer,video uri=" + videoUri);
			if (videoUri == null)
				return;
	
	        // The surface is attached before init whenever it already exists; otherwise
	        // surfaceCreated attaches it later.
	        player = BasePlayer.create(context, this, videoUri);
	        if (surfaceHolder != null) {
	        	player.setSurface(surfaceHolder.getSurface());
	        }
	        
	        player.init();
	        player.setOnPreparedListener(listenManager);
	        player.setOnVideoSizeChangedListener(listenManager);
	        player.setOnCompletionListener(listenManager);
	        player.setOnErrorListener(listenManager);
	        player.setOnBufferingListener(listenManager);
	        player.setOnInfoListener(listenManager);
	        player.setOnSeekCompleteListener(listenManager);
	        player.setOnProgressListener(listenManager);
	        
	        // These resets belong to the new player and must happen before prepareAsync, because
	        // the prepared callback reads seeking.
	        playerReady = true;
	        
		    seeking = false;
		    duration = -1;
		    bufferPercent = 0;
		    
			playState = 1;
			startPrepareTimeout();
            player.prepareAsync();
            inPrepare = true;
            
            Log.i("xxx", "_createMediaPlayer,isExo:" + player.isExoPlayer() + " end");
            
	    } catch (IllegalArgumentException ex) {
	    	Log.i("xxx", "createPlayer IllegalArgumentException:" + ex);
	    	// Any failure while building or preparing is reported to the listener manager as an
	    	// error with codes 1000 and 0.
	    	listenManager.onError(1000, 0);
	    	
	    } catch (Exception ex) {
	    	Log.i("xxx", "createPlayer Exception:" + ex);
	    	listenManager.onError(1000, 0);
	    }
	}
	
	private void startPrepareTimeout() {
		Log.i("xxx", "initInitTimeoutListener");
		final Uri uri = videoUri;
		final BasePlayer currentPlayer = player;
		//该任务只创建，并未投递执行
		Runnable initTimeoutListener = new Runnable() {
            private int timeCount = 1000;

			public void run() {
                try {
                    if (activity.isFinishing() || player == null || uri != videoUri
                            || currentPlayer != player) {
                    	return;
                    }
                    Log.v("xxx", "init inPrepare=" + inPrepare + ",isPlaying=" + isPlayerPlaying() + "timeCount=" + timeCount);

                    if (inPrepare) {
                        if (timeCount == 15000) {
							listenManager.onError(141020, timeCount);
                        } else {
                            timeCount += 1000;
                            postDelayed(this, 1000);
                        }
                    }
                } catch (Exception e) {
                    LogOut.err(e);
                }

            }
        };
	}

	public void release() {
		// resetState true also sets targetState to 0 and skips saving the playback position.
		releaseOnExecutor(true);
		// Dropped on the caller's thread, so a queued release cannot wipe an address set after it.
		videoUri = null;
	}
	
	private void releaseOnExecutor(final boolean resetState) {
		if(isUsingExoPlayer()) {
			doRelease(resetState);
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					doRelease(resetState);
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	LogOut.err(e);
	        }
		}
	}
	
	private synchronized void doRelease(boolean resetState) {
		Log.i("xxx", "ShellVideoView _release");
    	
		playerReady = false;
		if (player != null) {
		    // The position is saved only when the player is playing and state is kept. For
		    // example, a replay at 42 s stores 42000 for onPrepared to restore.
		    if (!resetState && isPlayerPlaying()) {
		    	seekWhenPrepared = (int)player.getCurrentPosition();
		    }
		    
			player.stopPlayback();
			player.setOnVideoSizeChangedListener(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.setOnBufferingListener(null);
			player.setOnInfoListener(null);
			player.setOnSeekCompleteListener(null);
			
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
			
			duration = -1;
			
			player.destroy();
			player = null;
			// Back to idle only when there was a player to tear down; with no player, the states
			// are left untouched.
			playState = 0;
			
			if (resetState) {
				targetState = 0;
			}
			
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {
                	LogOut.err(e);
                }

                dataStream = null;
            }
		}
	}
	
	public void start() {
		Log.i("xxx", "ShellVideoView start");
		// A finished video is reloaded from 0 rather than resumed.
		if (playState == 5) {
			seekWhenPrepared = 0;
			// A play request, so onPrepared starts it even after a pause.
			targetState = 3;
			replay();
			
		} else if(isUsingExoPlayer()) {
			doStart();
			
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					doStart();
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	LogOut.err(e);
	        }
		}
	}
	
	private synchronized void doStart() {
		Log.i("xxx", "ShellVideoView _start");
		// A start is dropped while a seek is running. doSeekTo has already set targetState to 3,
		// so onSeekComplete starts playback when the seek ends.
		if (seeking)
			return;
		
		targetState = 3;
	    // Before the player is prepared, only targetState is recorded, and onPrepared starts
	    // playback later.
	    if (isInPlaybackState()  && player.mediaPlayer != null) {
	    	// A resume of a prepared player drops any stale position waiting for onPrepared.
	    	if (!inPrepare) {
	    		seekWhenPrepared = 0;
	    	}
	    	player.start();
		    playState = 3;
	    }
	}

	public void pause() {
		if(isUsingExoPlayer()) {
			doPause();
			
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					doPause();
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	LogOut.err(e);
	        }
		}
	}
	
	private synchronized void doPause() {
		Log.d("xxx", "ShellVideo Pause");
	    // A pause before the player is ready only records the request below.
	    if (isInPlaybackState()) {
	    	Log.d("xxx", "ShellVideo Pause begin");
	        if (player.isPlaying()) {
	    		seekWhenPrepared = (int)player.getCurrentPosition();
	            player.pause();
	            playState = 4;
	        } else if (inPrepare) {
	        	// Drops a start the player keeps for when it is prepared.
	        	player.pause();
	        }
	    }

	    // Set in every case, so a player that is still preparing stays paused when onPrepared
	    // runs.
	    targetState = 4;
	}

	public long getDuration() {
		if (player != null) {
			// Cached once positive; a zero or negative answer from the player is asked for again
			// on the next call.
			if (duration > 0) {
			    return duration;
			} else {
				duration = player.getDuration();
				return duration;
			}
		}

		duration = -1;
		return duration;
	}

	public long getCurrentPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		}
		
		return 0;
	}
	
	public void seekTo(final int msec) {
		Log.i("xxx", "ShellVideoView seekTo:" + msec + ",state=" + playState);
		// After completion, the seek reloads the video and leaves msec to onPrepared. For example,
		// 30000 against a start position of 0 differs by more than 5000, so playback seeks there.
		if (playState == 5 && targetState == 5) {
			seekWhenPrepared = msec;
			reloadVideo();
			return;
			
		} else if (!isInPlaybackState() && !isUsingExoPlayer()) {
			seekWhenPrepared = msec;
			return;
		}
		// Cleared so that a later prepare does not apply an older position on top of this seek.
		seekWhenPrepared = 0;
		
		if(isUsingExoPlayer()) {
			doSeekTo(msec);
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					doSeekTo(msec);
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	LogOut.err(e);
	        }
		} 
	}
	
	private synchronized void doSeekTo(final int msec) {
		Log.i("xxx", "_seekTo " + msec);
		// A seek counts as a play request, so onSeekComplete calls start afterwards.
		targetState = 3;
		
		if (isUsingExoPlayer()) {
			if(player != null) {
				seeking = true;
				player.seekTo(msec);
			}
			
		} else {
			// The task holds the serial queue, polling every 120 ms until onSeekComplete clears
			// seeking, the player fails, the activity finishes or 15 s pass. Start and pause tasks
			// queued behind it wait until then.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// This task is queued from inside a serial task, so it runs only after the
					// task that queued it has finished.
					if (isInPlaybackState()) {
						seeking = true;
						LogOut.out("seekTo msec=" + msec);
						
						if (player != null) {
							player.seekTo(msec);
						}

						// Time grows by 120 before each sleep, so the wait ends after at most 125
						// sleeps (125 × 120 = 15000 ms).
						int time = 0;
						while (seeking && playState != -1 && time < 15000) {
							if (((Activity)getContext()).isFinishing()) {
								break;
							}
							
							int timeout = 120;
							time += timeout;
							
							try {
								if (timeout > 0) {
									Thread.sleep(timeout);
								} 
								
							} catch (Exception e) {
								LogOut.err(e);
							}
						}
					}
				}
			};
			
	        try {
	        	serialExecutor.execute(task);
	        } catch (Exception e) {
	        	LogOut.err(e);
	        }
		}
	}

	public boolean isPlayRequested() {
		return targetState == 3;
	}

	public boolean isInPlaybackState() {
		Log.v("xxx", "isInPlaybackState mCurrentState = " + playState);
		
		// A player must exist, be marked ready, and be neither failed (-1), idle (0) nor finished
		// (5); preparing (1) counts as playable.
		return player != null && playState != -1 && playState != 0 && playState != 5 && playerReady;
	}
	
	public boolean isReady() {
		return this.isInPlaybackState();
	}
	
	/**
	 * Fits the video inside a box, which is the parent's size in normal mode and the screen in
	 * fullscreen. Example: a 1080×608 box and 1280×720 video give 720·1080 = 777600 < 1280·608 =
	 * 778240, so the width is filled: 1080 × (720·1080/1280) = 1080 × 607.
	 */
	public void updateVideoLayout() {
	    int videoWidth = this.videoWidth;
	    int videoHeight = this.videoHeight;
	    
	    int width = parentWidth;
	    int height = parentHeight;
	    if (screenMode == 1) {
	    	;
	    } else if (screenMode == 0 || screenMode == 2) {
	    	// In fullscreen modes, the box takes DeviceInfo.SCREENHEIGHT as its width and
	    	// SCREENWIDTH as its height.
	    	width = DeviceInfo.SCREENHEIGHT;
	    	height = DeviceInfo.SCREENWIDTH;
	    }
	    
	    // The do-while(false) lets break skip the fit when the video size is unknown, after the
	    // parent's size has already been set.
	    do {
		    if (getParent() instanceof View) {
		    	View parent = ((View)getParent());
		    	// Mode 2 makes the parent fill both ways; the other modes fill the width and set
		    	// the parent's height to the box height.
		    	if (screenMode == 2) {
			    	parent.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			    	parent.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		    	} else {
			    	parent.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			    	parent.getLayoutParams().height = height;
		    	}
		    }
    
		    if (videoWidth == 0 || videoHeight == 0) {
				break;
		    }

		    boolean isWidthMin = videoHeight * width < videoWidth * height;	    	
		    int outWidth = isWidthMin ? width : (videoWidth * height / videoHeight);
		    int outHeight = isWidthMin ? (videoHeight * width / videoWidth) : height;
		    // Asks the parent for a new layout only when the computed size differs from the
		    // current one.
		    if (getLayoutParams().width != outWidth || getLayoutParams().height != outHeight) {
		        getLayoutParams().width = outWidth;
		        getLayoutParams().height = outHeight;
		        getParent().requestLayout();
		        Log.d("xxx", "setVideoLayout:" + outWidth + ":" + outHeight);
		    }
	    } while (false);
	}
	
	public boolean isPlayerPlaying() {
		if (isInPlaybackState()) {
			return player.isPlaying();
		}
		
		return false;
	}
	
	public int getBufferPercentage() {
	    if (player != null) {
	        return bufferPercent;
	    }
	    
	    return 0;
	}
	
	public AudioManager getAudioManager() {
    	// Routes the hardware volume keys to the music stream while this activity is in front.
    	if (getContext() instanceof Activity) {
    		((Activity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	}
        Object service = getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            return (AudioManager) service;
        }
        
        return null;	
	}
	
	@SuppressLint("NewApi")
	private void requestAudioFocus() {
        // Audio focus calls need Froyo or later, so older releases skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
        	try {
        		AudioManager audioManager = getAudioManager();
        		if (audioManager != null) {
        			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        		}
        	} catch (Exception e) {
        		LogOut.err(e);
        	}
        }
	}
	
	@SuppressLint("NewApi")
	public void abandonAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
        	try {
        		AudioManager audioManager = getAudioManager();
        		if (audioManager != null) {
        			audioManager.abandonAudioFocus(audioFocusListener);
        		}
        	} catch (Exception e) {
        		LogOut.err(e);
        	}
        }
        
	}
	
	@SuppressLint("NewApi")
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		  @Override
		  public void onAudioFocusChange(int focusChange) {
		  }
	};

	/**
	 * Returns the position it chose to seek to, or 0 when none was needed or no player exists.
	 */
	public int onPrepared(MediaPlayer mp) {
		Log.i("xxx", "ShellVideo _onPrepared");
		int seekToPos = 0;
		
		try {
			if (player == null) {
				return 0;
			}
			
			if (((Activity)getContext()).isFinishing()) {
                return 0;
            }
			
			inPrepare = false;
			playState = 2;
			// A pause asked for while preparing (4) is kept; otherwise playback starts here.
			if (targetState != 4) {
				targetState = 3;
			}
			
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			
			// Positions within 5000 ms of the player's own position are dropped as close enough.
			// For example, a saved 3000 with the player at 0 plays from the start.
			if (Math.abs(player.getCurrentPosition() - seekWhenPrepared) > 5000) {
				seekToPos = seekWhenPrepared;
			} else {
				seekWhenPrepared = 0;
			}
			
			// Paused: the player's own seekTo does not set seeking, so onSeekComplete ignores the
			// result and playback stays stopped.
			if (seekToPos != 0 && targetState == 4) {
				// Paused: the player only goes to the saved position and waits there.
				player.seekTo(seekToPos);
			} else if (seekToPos != 0) {
				// Goes through the view's seekTo, which sets seeking, so start waits for
				// onSeekComplete.
				seekTo(seekToPos);
				
			} else {
				if (videoWidth != 0 && videoHeight != 0) {
					updateVideoLayout();
				}
				
				if (!seeking && targetState == 3) {
					start();
				}
			}
			
		} catch (Exception e) {
			LogOut.err(e);
		}
		
		return seekToPos;
	}
	
	public void onCompletion(MediaPlayer mediaplayer) {
		Log.i("xxx", "ShellVideoView _onCompletion ");
		// Both set to 5, so that a later seekTo reloads the video and setVideoURI accepts the same
		// address again.
		playState = 5;
		targetState = 5;
	}
	
	public void onError(MediaPlayer mp, int what, int extra) {
		Log.i("xxx", "ShellVideoView onError(" + what + " " + extra + ")");
		// State -1 ends the seek polling loop and lets setVideoURI reload the same address.
		playState = -1;
		targetState = -1;
	}

	public void updateVideoSize() {
		if (player != null) {
		    videoWidth = player.getVideoWidth();
		    videoHeight = player.getVideoHeight();
		}
		
		// With no size from the player, the parent's size is used, so the video fills the parent's
		// aspect ratio.
		if (videoWidth == 0 || videoHeight == 0) {
			videoWidth = parentWidth;
			videoHeight = parentHeight;
		}
		
	    updateVideoLayout();
	}
	
	public void onSeekComplete(MediaPlayer mp) {
		LogOut.out("onSeekComplete");
		Log.i("xxx", "ShellVideo _onSeekComplete,state=" + playState);
		
		// Reacts only to seeks that set seeking, meaning the view's own seek paths; the paused
		// seek made in onPrepared is ignored here.
		if (!seeking || ((Activity)getContext()).isFinishing()) {
			return;
		}
	
		seeking = false;
		videoWidth = player.getVideoWidth();
		videoHeight = player.getVideoHeight();
		
		if (videoWidth != 0 && videoHeight != 0) {
			updateVideoLayout();
		}
		
		// Returns to prepared, then resumes only if a play is pending.
		playState = 2;
        if (targetState == 3) {
        	start();
        }
        
        Log.i("xxx", "ShellVideo _onSeekComplete end,state=" + playState + ":" + targetState);
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.i("xxx", "ShellVideo _onBufferingUpdate=" + percent);
		bufferPercent = percent;
	}
	
	public void onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("xxx", "ShellVideoView _onInfo " + what + " " + extra);
		if (player == null) {
			return;
		}
		
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			break;
			
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			break;			
		}
		
	}

	public ListenerManager getListenManager() {
		return listenManager;
	}

	public void startOrientationSensor() {
		// Like setScreenMode, this needs an Activity context.
		sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					// Acts only while in landscape. OrientationUtils.checkOrientation reads the x,
					// y and z acceleration, and the activity is flipped between landscape and
					// reverse landscape only when the result is the other side.
					if (!orientationLocked) {
						if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								|| requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
							int orientation = OrientationUtils.checkOrientation(event.values[0], event.values[1], event.values[2], requestedOrientation);
							if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
								requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
								
							} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
								requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
						}
					}
				}
				
			};
			
			// SENSOR_DELAY_UI gives updates at a pace suited to the user interface rather than the
			// fastest rate.
			sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stopOrientationSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Runs a Runnable carried as the message object for the single what code handled here; all
		// other messages are ignored.
		switch (msg.what) {
		case 20140819:
			if (msg.obj != null && msg.obj instanceof Runnable) {
				((Runnable)msg.obj).run();
			}
			break;
		}
	}
    
}
