/*
 * Shows the home recommendation grid in one of two modes chosen from the "position" argument,
 * loads its content over HTTP and, in listen mode, drives a small music bar. onCreated fixes the
 * mode, builds the nav bar and the RecyclerView, then calls loadData, whose response handler
 * passes the HomeData through showData into the adapter. An age picked from the nav bar goes
 * through changeAge, which stores it in DataCenter and reloads, and the inherited isLoading flag
 * keeps loadData to one request at a time. Notifications registered in onCreated and removed in
 * onDestroy trigger retries, history reloads and music bar refreshes. Item clicks coming back from
 * the adapter are routed by their jumpAction to other screens.
 */
package cn.talbevan.childmind.main.controller.HomeRecommend;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.base.controller.ChapterSelectionListener;
import cn.talbevan.childmind.main.controller.ActivityLauncher;
import cn.talbevan.childmind.main.controller.Popup.FilterPopup;
import cn.talbevan.childmind.main.controller.audioDetail.AudioActivity;
import cn.talbevan.childmind.main.controller.audioDetail.MusicService;
import cn.talbevan.childmind.main.controller.audioDetail.PlayModeStore;
import cn.talbevan.childmind.main.controller.audioDetail.SeekDialog;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeData;
import cn.talbevan.childmind.model.JsonObj.HomePage.HomeItem;
import cn.talbevan.childmind.model.JsonObj.System.AgeObj;
import cn.talbevan.childmind.model.data.DataCenter;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.notif.CMNotification;
import cn.talbevan.childmind.model.notif.NotificationCenter;
import cn.talbevan.childmind.model.notif.NotificationObserver;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.utils.NetworkUtils;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.view.GifMovieView;
import cn.talbevan.utils.view.infiniteScroll.InfiniteScrollFrame;
import cn.talbevan.utils.view.ptr.NpaGridLayoutManager;
import cn.talbevan.utils.view.ptr.PtrRecyclerView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.umeng.analytics.MobclickAgent;

/**
 * Gets item clicks from HomeRecommendAdapter through ChapterSelectionListener and app-wide events
 * through NotificationObserver; isLoading, isReady, enableInfoBar, enableNavBar, mInflater and the
 * top nav and info bar views are inherited, since this class does not declare them.
 */
public class HomeRecommendFragment extends BaseFragment implements ChapterSelectionListener, NotificationObserver {

    @BindView(R.id.home_ptr_content)
    PtrRecyclerView contentView;
    @BindView(R.id.ivMusic)
    ImageView ivMusic;
    InfiniteScrollFrame scrollFrame;

    RecyclerView recyclerView;
    HomeRecommendAdapter adapter;

    /**
     * Set only in onCreated, before any view setup; it picks the nav bar title, the style_type
     * sent with the request (1 or 0), and whether the music button gets a click listener and the
     * music bar is updated on resume.
     */
    public boolean listenMode;
    /**
     * Assigned only in the non-listen branch of setupNavBar; changeAge writes to both, so it
     * depends on that branch having run.
     */
    public ImageView ageIcon;
    public TextView ageText;

    // 音乐状态栏视图
    @BindView(R.id.llMusicBar)
    protected LinearLayout llMusicBar;
    @BindView(R.id.tvBarTitle)
    protected TextView tvBarTitle;
    @BindView(R.id.ivBarPlay)
    protected ImageView ivBarPlay;
    @BindView(R.id.ivBarNext)
    protected ImageView ivBarNext;
    @BindView(R.id.ivBarPlayMode)
    protected ImageView ivBarMode;
    @BindView(R.id.ivBarTime)
    protected ImageView ivBarTime;
    // 播放/暂停状态图标
    @BindView(R.id.ivStatePause)
    protected ImageView ivStatePause;
    @BindView(R.id.ivStatePlay)
    protected GifMovieView ivStatePlay;


    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_recommend, container, false);
    }

    @Override
    protected void onCreated() {
        enableInfoBar = true;
        // Bundle.getInt returns 0 when the key is absent, so a fragment created without "position"
        // stays out of listen mode.
        int pos = getArguments().getInt("position");
        if (pos == 1) {
            listenMode = true;
        }
        // listenMode must already be set here, because both setup methods branch on it.
        setupNavBar();
        // Has to run before loadData, which reads adapter.getContentItemCount() on its first line
        // past the guards.
        setupRecyclerView();
        // 显示菊花正在加载
        showLoadingStateLoading();
        // false selects cache policy 3 in loadData, unlike the refresh paths, which use 0.
        loadData(false);

        // Each name registered here is removed again in onDestroy; onReceivedNotification
        // dispatches on these same strings.
        NotificationCenter.register(this, "android.net.conn.CONNECTIVITY_CHANGE");
        NotificationCenter.register(this, "Key_Record_Update");
        NotificationCenter.register(this, "NotifRefreshCachedData");

        // 注册音乐播放状态监听
        NotificationCenter.register(this, "MusicStateChanged");
        NotificationCenter.register(this, "MusicItemChanged");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the five registrations in onCreated, so the center stops delivering to this
        // fragment once it is destroyed.
        NotificationCenter.unregister(this, "android.net.conn.CONNECTIVITY_CHANGE");
        NotificationCenter.unregister(this, "Key_Record_Update");
        NotificationCenter.unregister(this, "NotifRefreshCachedData");

        NotificationCenter.unregister(this, "MusicStateChanged");
        NotificationCenter.unregister(this, "MusicItemChanged");
    }

    private void setupNavBar(){
        enableNavBar = true;

        if(!listenMode){
            topNavBarView.navTitleView.setText("跑跑看");

            // Inflated without a parent because it is attached by hand to navLeftView at the end
            // of this branch.
            ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.nav_filter_btn, null);
            view.setBackgroundResource(R.drawable.bg_age_set);

            ageIcon = (ImageView) view.findViewById(R.id.nav_filter_icon);
            ageText = (TextView) view.findViewById(R.id.nav_filter_text);
            ageIcon.setImageResource(DataCenter.getCurrentAgeObj().ageImgRes);
            ageText.setText(DataCenter.getCurrentAgeObj().ageName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    // The popup hands back the tapped row; its adapter item is cast to AgeObj and
                    // goes through changeAge, which updates the icon, the text and DataCenter,
                    // then reloads.
                    FilterPopup.showAgePopup(getContext(), true, v, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View v, int i, long id) {
                            NBSEventTraceEngine.onItemClickEnter(v, i, this);
                            changeAge((AgeObj) adapterView.getAdapter().getItem(i));
                            NBSEventTraceEngine.onItemClickExit();
                        }
                    });
                    MobclickAgent.onEvent(getActivity(), "click1");
                    NBSEventTraceEngine.onClickEventExit();
                }
            });

            topNavBarView.navLeftView.addView(view);
        }else{
            topNavBarView.navTitleView.setText("跑跑听");
        }

        // The search, favorite and download buttons are added in both modes; only the left age
        // selector depends on listenMode.
        View right = mInflater.inflate(R.layout.layout_home_nav_buttons, null);
        ImageView searchBtn = (ImageView)right.findViewById(R.id.ivNavSearch);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                ActivityLauncher.openSearch(getContext());
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        ImageView favBtn = (ImageView)right.findViewById(R.id.ivNavFav);
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                ActivityLauncher.openFavorite(getContext());
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        ImageView downloadBtn = (ImageView) right.findViewById(R.id.ivNavDownload);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                ActivityLauncher.openDownload(getContext());
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        topNavBarView.navRightView.addView(right);
    }

    private void setupRecyclerView(){
        recyclerView = contentView.getRefreshableView();
        adapter = new HomeRecommendAdapter(this, recyclerView);
        // Both the grid's column count and each position's span come from the adapter, so a change
        // to the row layout belongs in HomeRecommendAdapter rather than here.
        NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getActivity(), adapter.spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                return adapter.getSpanSize(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // A pull calls loadData(true) and so skips to cache policy 0; the refresh indicator is
        // stopped only from the request's result handler, via onRefreshComplete.
        contentView.setOnRefreshListener(new PtrRecyclerView.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh(PtrRecyclerView refreshView) {
                loadData(true);
            }
        });

        // In list mode ivMusic keeps no click listener.
        if (listenMode) {
            ivMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTraceEngine.onClickEventEnter(view, this);
                    ActivityLauncher.openAudio(getContext(), null, null);
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }
    }

    @Override
    public void onRetry() {
        showLoadingStateLoading();
        loadData(true);
    }

    /**
     * Starts at most one request at a time; it does nothing when the current age ID is 0 or a
     * request is already pending, and in both cases any loading state already shown stays on
     * screen.
     */
    private void loadData(final boolean isRefresh) {
        if (DataCenter.getCurrentAgeObj().ageID == 0) return;
        if (isLoading) return;
        isLoading = true;
        // isRefresh true gives 0 and false gives 3; the value is handed unchanged to
        // ContentHttpHelper.requestGet.
        int cachePolicy = isRefresh ? 0 : 3;
        // The loading spinner shows when the list is empty.
        if (adapter.getContentItemCount() == 0) {
            showLoadingStateLoading();
        }
        // Captured so the handler can tell whether the age changed while the request ran.
        final int ageID = DataCenter.getCurrentAgeObj().ageID;
        HttpUnit httpUnit = new HttpUnit();
        httpUnit.put("style_type", listenMode ? 1 : 0);
        ContentHttpHelper.requestGet(URLCenter.getHomeRecommendContent(), httpUnit, new JsonBeanHttpResponseHandler(HomeData.class){
            @Override
            public void onResult(JsonBeanHttpResponseHandler jsonBeanHttpResponseHandler, JSONBean jsonBean, ResultJBean result, String message) {
                // Cleared before the age check so the retry loadData call below is not stopped by
                // its own isLoading guard.
                isLoading = false;
                // An age chosen while this request ran: its answer is for the old age, so ask again.
                if (ageID != DataCenter.getCurrentAgeObj().ageID) {
                    loadData(false);
                    return;
                }
                // The handler was built with HomeData.class, so the bean is cast to that type;
                // showData copes with a null result.
                HomeData data = (HomeData) jsonBean;
                contentView.onRefreshComplete();
                showData(data);
            }
        }, cachePolicy);
    }

    /**
     * Hides the loading tip, hands non-null data to the adapter, and shows the error tip only if
     * the adapter is still empty afterwards. For example, a null result after earlier content
     * leaves the old items on screen with no error tip, while a null result on an empty list shows
     * the error tip.
     */
    private void showData(HomeData data) {
        hideLoadingStateTip();
        if (data != null) {
            adapter.loadData(data);
        }
        if (adapter.getContentItemCount() == 0) {
            showDataErrorStateTip();
        }
    }


    //修改年龄
    public void changeAge(AgeObj age){
        // The age change must update DataCenter before loadData, because loadData reads the
        // current age ID from there. Clearing the adapter first makes showData's empty check
        // reflect only the new age's data. If a request is still pending, the reload stops at the
        // isLoading check and that request's answer asks again for the new age.
        if (!isReady) return;

        ageIcon.setImageResource(age.ageImgRes);
        ageText.setText(age.ageName);
        DataCenter.setCurrentAgeObj(age);

        showLoadingStateLoading();

        // Clearing makes getContentItemCount 0, so loadData keeps the loading spinner and showData
        // can show the error tip if the new age returns nothing.
        adapter.clearData();
        recyclerView.smoothScrollToPosition(0);
        loadData(false);
    }

    /**
     * 点击item
     */
    @Override
    public void onItemClicked(Object object, String extra) {
        // Any object that is not a HomeItem is ignored, as is any jumpAction outside 1 to 6.
        if (object instanceof HomeItem) {
            HomeItem item = (HomeItem)object;
            // jumpAction 1 opens a channel's list by numeric ID (seiralID), with serialType as the
            // channel type. If seiralID does not parse as an integer, -1 is passed.
            if (item.jumpAction == 1) {
                int id = -1;
                try {
                    // new Integer(String) throws NumberFormatException for text such as "" or
                    // "12a"; the empty catch keeps id at -1 in that case.
                    id = new Integer(item.seiralID);
                } catch (Exception e) {
                }
                ActivityLauncher.openChannelContent(getActivity(), id, item.serialType, item.title);
            } else if (item.jumpAction == 2 || item.jumpAction == 3) {
                // Writes the derived type back into the clicked item: action 2 sets serialType to
                // 1 and action 3 sets it to 2, so the item keeps that value afterwards.
                if (item.jumpAction == 2) {
                    item.serialType = 1;
                } else {
                    item.serialType = 2;
                }
                // The check ignores case, so "TVMODE" also opens the animation with the extra true
                // argument.
                if (extra != null && extra.equalsIgnoreCase("tvMode")) {
                    // 电视模式
                    ActivityLauncher.openAnimation(getActivity(), item.serialType, item.seiralID, item.setID, true);
                } else {
                    ActivityLauncher.openAnimation(getActivity(), item.serialType, item.seiralID, item.setID);
                }
            } else if (item.jumpAction == 4 || item.jumpAction == 5) {
                // Actions 4 and 5 are handled the same way, opening the audio screen for the
                // item's serial and set IDs.
                ActivityLauncher.openAudio(getContext(), item.seiralID, item.setID);
            } else if (item.jumpAction == 6) {
                // h5页面
                ActivityLauncher.openWebBrowse(getContext(), item.jumpUrl, item.getTitle());
            }
        }
    }

    /**
     * Bound by HomeRecommendFragment_ViewBinding through a debouncing listener, so repeated quick
     * taps trigger this once.
     */
    @OnClick(R.id.navbar_right_action)
    public void onClickSearch(View view) {
        ActivityLauncher.openSearch(getActivity());
        MobclickAgent.onEvent(getActivity(), "click2");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing in this class assigns scrollFrame, so these calls run only if it is set from
        // elsewhere.
        if (scrollFrame != null)
            scrollFrame.onResume();
        Log.d("xxx", "HomeRecommendFragment onResume");
        // The bar's visibility and click listeners are only set here, so a list-mode fragment
        // never shows or wires the bar.
        if (listenMode) {
            updateMusicBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scrollFrame != null)
            scrollFrame.onPause();
    }

    @Override
    public void onReceivedNotification(CMNotification notification) {
        // Both guards come before any view is touched, so notifications arriving after the
        // fragment finishes or before it is ready are dropped.
        if (isFinishing()) // 如果页面已经结束, 就不必处理了.
            return;
        if (!isReady) return;

        if (notification.name.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // When the network returns, the info bar is hidden and a reload starts only if the
            // list is empty; content already on screen is kept.
            if (NetworkUtils.isNetworkAvailable()) {
                topInfoBarView.setVisibility(View.GONE);
                if (adapter.getContentItemCount() == 0)
                    onRetry();
            } else {
                topInfoBarView.setVisibility(View.VISIBLE);
            }
        } else if (notification.name.equals("Key_Record_Update")){
            // The null check covers a notification arriving before setupRecyclerView has created
            // the adapter.
            if (adapter != null)
                adapter.reloadHistory();
        } else if (notification.name.equals("NotifRefreshCachedData")) {
            onRetry();
        } else if (notification.name.equals("MusicStateChanged") ||
                notification.name.equals("MusicItemChanged")) {
            // This only updates the title, the play state and the mode icon; showing or hiding the
            // bar is left to updateMusicBar on resume.
            refreshMusicBar();
        }
    }

    private void updateMusicBar() {
        // With no play list the bar is hidden and its listeners are left as they were; otherwise
        // it is shown, its listeners are set again and its contents refreshed.
        if (!AudioActivity.hasPlayList()) {
            llMusicBar.setVisibility(View.GONE);
        } else {
            llMusicBar.setVisibility(View.VISIBLE);
            bindMusicBarClicks();
            refreshMusicBar();
        }
    }

    /**
     * 音乐条事件
     */
    private void bindMusicBarClicks() {
        // Every listener reads AudioActivity.musicService at click time, so play and next do
        // nothing while that service is null.
        llMusicBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                ActivityLauncher.openAudio(getContext(), null, null);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        ivBarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                MusicService service = AudioActivity.musicService;
                if (service != null) {
                    service.togglePlayPause();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        ivBarNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                MusicService service = AudioActivity.musicService;
                if (service != null) {
                    service.playNext();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        ivBarMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                togglePlayMode();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        ivBarTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                showSeekDialog();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * 刷新音乐条
     */
    private void refreshMusicBar() {
        // The title and play or pause state are updated only when the service and its current
        // chapter exist, but the mode icon is updated whenever a play list exists.
        if (AudioActivity.hasPlayList()) {
            MusicService service = AudioActivity.musicService;
            if (service != null && service.getCurrentChapterItem() != null) {
                String title = service.getCurrentChapterItem().getTitle();
                tvBarTitle.setText(title);

                // 检查服务的状态, 设置播放按钮
                if (service.isPlaying()) {
                    // Playing shows the pause icon on the button and the animated state view;
                    // paused shows the play icon and the still state view, so exactly one of the
                    // two state views is visible.
                    ivBarPlay.setImageResource(R.drawable.ic_home_bar_pause);
                    ivStatePause.setVisibility(View.GONE);
                    ivStatePlay.setVisibility(View.VISIBLE);
                } else {
                    ivBarPlay.setImageResource(R.drawable.ic_home_bar_play);
                    ivStatePlay.setVisibility(View.GONE);
                    ivStatePause.setVisibility(View.VISIBLE);
                }
            }
            updateModeIcon(PlayModeStore.getPlayMode());
        }
    }

    private void updateModeIcon(int playMode) {
        // Only modes 0, 1 and 2 have icons; any other value leaves the current icon unchanged.
        switch (playMode) {
            case 0:
                ivBarMode.setImageResource(R.drawable.ic_home_bar_all_loop);
                break;
            case 1:
                ivBarMode.setImageResource(R.drawable.ic_home_bar_single_loop);
                break;
            case 2:
                ivBarMode.setImageResource(R.drawable.ic_home_bar_all_once);
                break;
        }
    }

    /**
     * 切换播放模式
     */
    private void togglePlayMode() {
        int curMode = PlayModeStore.getPlayMode();
        // Cycles through the three modes: 0 goes to 1, 1 to 2, and 2 to 0 because (2 + 1) % 3 is
        // 0; a stored value out of range, such as 5, also maps back into 0 to 2, here to 0.
        int newMode = (curMode + 1) % 3;
        // The new mode is saved before the icon and toast are updated, so the next call to
        // refreshMusicBar shows the same mode.
        PlayModeStore.setPlayMode(newMode);
        updateModeIcon(newMode);
        switch (newMode) {
            case 0:
                ToastHelper.show("循环播放");
                break;
            case 1:
                ToastHelper.show("单曲循环");
                break;
            case 2:
                ToastHelper.show("顺序播放");
                break;
        }
    }

    /**
     * The progress value chosen in the dialog is passed straight to the music service's
     * startSleepTimer; with no service, the choice is dropped.
     */
    private void showSeekDialog() {
        SeekDialog dialog = new SeekDialog(getActivity());
        dialog.setOnProgressChangeListener(new SeekDialog.OnProgressChangeListener() {
            @Override
            public void onResult(int progress) {
                Log.i("HuangLei", "onResult progress = " + progress);
                MusicService service = AudioActivity.musicService;
                if (service != null) {
                    service.startSleepTimer(progress);
                }
            }
        });
        dialog.show();
    }

}
