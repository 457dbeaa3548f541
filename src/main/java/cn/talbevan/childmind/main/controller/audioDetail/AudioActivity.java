/*
 * Hosts audio playback by starting and binding a shared MusicService, showing a player fragment
 * and a play-list fragment, and keeping both in step with the service. onCreate starts and binds
 * the service only while the static musicService is null. Once the binder connects, initPlayback
 * hands the current serial and chapter list to the service, starts a one-second progress tick
 * through the handler and refreshes the player UI. Play-state and item-change notifications are
 * passed on to the player and list fragments. Because the service reference is static, other
 * screens can call isPlaying and hasPlayList without holding this activity.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class AudioActivity extends BaseActivity implements BaseHandlerCallback, NotificationObserver {
    /**
     * The message code for the progress tick; initPlayback removes pending ticks before posting a
     * new one, so only one tick chain runs at a time.
     */
    private static final int MSG_UPDATE_TICK = 0x00001234;
    /**
     * Static and shared across instances; once it is set, a later onCreate neither starts nor
     * binds the service again.
     */
    public static MusicService musicService = null;
    public BaseHandler handler;
    AudioPlayerFragmentV2 playerFragment;
    /**
     * Read from intent extras in onCreate; initPlayback later overwrites serialId with the id of
     * the serial it hands to the service.
     */
    String setId = null;
    String serialId = null;
    SerialDetail serialDetail = null;
    ChapterList chapterList = null;
    /**
     * When true, initPlayback also writes the serial title into the nav bar and the player
     * fragment; onCreate and refreshPlayerFragment set it, and nothing here clears it.
     */
    boolean needsTitleUpdate = false;

    /**
     * Set from bindService's return value and again on connect; onDestroy unbinds only when it is
     * true.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBound = true;
            musicService = ((MusicService.LocalBinder) iBinder).getService();
            initPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Returns false instead of failing when no service has connected yet.
     */
    public static boolean isPlaying() {
        return musicService != null ? musicService.isPlaying() : false;
    }

    /**
     * True only when the service holds a serial and a non-empty chapter list; each link is
     * null-checked in order, so evaluation stops at the first missing piece.
     */
    public static boolean hasPlayList() {
        return (musicService != null && musicService.serialDetail != null && musicService.chapterList != null && musicService.chapterList.items != null && musicService.chapterList.items.size() != 0);
    }

    /**
     * Read by AudioAlbumFragment to choose which channel's albums to load; -1 means no channel,
     * and the fragment then loads nothing.
     */
    static int channelId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created first because initPlayback, which posts ticks to it, may run from
        // the service callback.
        handler = new BaseHandler(this);
        // The nav bar shows the album title (initPlayback, refreshPlayerFragment) and the back button.
        enableNavBar = true;
        setContentView(R.layout.activity_music);

        // startService keeps the service running beyond the bind, and bindService delivers the
        // binder to serviceConnection. When the service is already connected, neither call runs
        // and nothing here calls initPlayback.
        if (musicService == null) {
            Intent playIntent = new Intent(this, MusicService.class);
            startService(playIntent);
            serviceBound = bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The player fragment exists before the notifications are registered, because
        // onReceivedNotification calls playerFragment without a null check.
        showPlayerFragment();
        NotificationCenter.register(this, "MusicStateChanged");
        NotificationCenter.register(this, "MusicItemChanged");
        NotificationCenter.register(this, "Notif_State_Changed");


        this.needsTitleUpdate = true;

        serialId = getIntent().getStringExtra("EXTRA_SERIAL_ID");
        setId = getIntent().getStringExtra("EXTRA_SET_ID");
    }

    /**
     * Adds a new AudioPlayerFragmentV2 into frame_content and keeps it in playerFragment, the
     * instance that all later refresh calls use.
     */
    public void showPlayerFragment() {
        playerFragment = new AudioPlayerFragmentV2();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frame_content, playerFragment);
        fragmentTransaction.commit();
    }

    /**
     * Replaces the content of frame_content with the same playerFragment instance, then pushes the
     * serial title to the nav bar and the fragment when a serial is present.
     */
    public void refreshPlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_content, playerFragment);
        fragmentTransaction.commit();

        this.needsTitleUpdate = true;
        if (serialDetail != null) {
            topNavBarView.navTitleView.setText(serialDetail.getTitle());
            playerFragment.setTitle(serialDetail.getTitle());
        }
    }

    /**
     * Needs the service, the serial detail and the chapter list; if any of them is null it does
     * nothing, so it can be called from the service callback and again once the data is present.
     */
    public void initPlayback() {
        if (musicService == null || serialDetail == null || chapterList == null) {
            return;
        }
        playerFragment.hideLoadingStateTip();

        serialId = serialDetail.serialID;
        musicService.setPlaylist(serialDetail, chapterList, setId);
        // Removing before sending restarts the tick chain instead of running a second one
        // alongside it.
        handler.removeMessages(MSG_UPDATE_TICK);
        handler.sendEmptyMessage(MSG_UPDATE_TICK);

        if (needsTitleUpdate) {
            topNavBarView.navTitleView.setText(serialDetail.getTitle());
            if (playerFragment != null) playerFragment.setTitle(serialDetail.getTitle());
        }
        playerFragment.updateUi();//更新UI
        if (playerFragment != null) playerFragment.refreshRecommendAlbums();//更新最下面的推荐专辑
        // Ends by showing the play-list panel and its mask.
        showPlayList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same three notification names that onCreate registered.
        NotificationCenter.unregister(this, "MusicStateChanged");
        NotificationCenter.unregister(this, "MusicItemChanged");
        NotificationCenter.unregister(this, "Notif_State_Changed");

        if (serviceBound) {
            // A failed unbind is swallowed, so teardown still reaches the tick removal below.
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                //ignore
            }
        }

        // Stops the tick chain; handleMessage also skips work once the activity is finishing.
        handler.removeMessages(MSG_UPDATE_TICK);
    }

    public SerialDetail getSerialDetail() {
        return serialDetail;
    }

    public ChapterList getChapterList() {
        return chapterList;
    }

    @Override
    public void onReceivedNotification(CMNotification notification) {
        // Dispatches on the names registered in onCreate. A play-state change refreshes the play
        // state and the list, an item change also refreshes the recommended albums, and
        // Notif_State_Changed refreshes the current item and the list.
        if (notification.name.equals("MusicStateChanged")) {
            playerFragment.refreshPlayState();
            if (playListFragment != null) playListFragment.refreshList();
        } else if (notification.name.equals("MusicItemChanged")) {
            playerFragment.refreshCurrentItem();
            if (playListFragment != null) playListFragment.refreshList();
            playerFragment.refreshRecommendAlbums();
        } else if (notification.name.equals("Notif_State_Changed")) {
            playerFragment.refreshCurrentItem();
            if (playListFragment != null) playListFragment.refreshList();
        }
    }


    @Override
    public void handleMessage(Message message) {
        // Once the activity is finishing, the tick is not reposted, which ends the one-second
        // chain.
        if (!isFinishing()) {
            if (message.what == MSG_UPDATE_TICK) {
                tickProgress();
                handler.sendEmptyMessageDelayed(MSG_UPDATE_TICK, 1000);
            }
        }
    }

    private void tickProgress() {
        // The progress update is skipped while seekState is non-zero, but the tick keeps running
        // either way.
        if (playerFragment.seekState == 0) {
            playerFragment.updateProgress();
        }
    }

    PlayListFragment playListFragment = null;

    /**
     * Bound by AudioActivity_ViewBinding; shown together with the play list and hides it when
     * tapped.
     */
    @BindView(R.id.ivMask)
    protected ImageView ivMask;

    /**
     * Reuses one PlayListFragment instance. The first call adds it under the tag PlayList, and
     * later calls show the fragment found by that tag, then show the mask with a click listener
     * that hides the list.
     */
    public void showPlayList() {
        if (playListFragment == null) {
            playListFragment = new PlayListFragment();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PlayList");
        if (fragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.flPlayList, playListFragment, "PlayList");
            transaction.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(fragment);
            transaction.commit();
        }
        ivMask.setVisibility(View.VISIBLE);

        ivMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hide call is wrapped in trace enter and exit calls around the click.
                NBSEventTraceEngine.onClickEventEnter(v, this);
                hidePlayList();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * Hides the fragment tagged PlayList and the mask; showPlayList must have added that fragment
     * first.
     */
    public void hidePlayList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PlayList");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
        ivMask.setVisibility(View.GONE);
    }

    public void refreshPlayList() {
        if (playListFragment != null) {
            playListFragment.refreshList();
        }
    }
}
