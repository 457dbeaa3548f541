/*
 * Builds its views once in onCreateView and keeps all page data on the AnimationActivity; this
 * fragment only fetches and draws it. loadData starts three independent requests for the serial id
 * current at the call. Detail and chapters wait in loadedDetail and loadedChapters until both have
 * arrived, then are published to the activity together before onSerialLoaded runs. Recommendations
 * go straight to the activity. Every reply first passes isCurrent, so replies for a serial the
 * activity has moved away from are dropped. showState, refresh and showRecommend read only the
 * activity's fields and do nothing while the view or activity is missing.
 */
package cn.talbevan.childmind.main.controller.animationDetail;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.download.services.ChapterDownloader;
import cn.talbevan.childmind.main.controller.ContentList.AlbumAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.HorizontalAdapter;
import cn.talbevan.childmind.main.controller.animationDetail.adapter.SerialAdapter;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.GameItem;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.JsonObj.Content.SerialRecommend;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.view.ColorImageButton;

/**
 * The page under the player: the serial's title and favourite, its chapters (a strip; "全部"
 * opens the whole list), its games and the recommended serials. loadData fetches the serial's
 * detail, chapter list and recommendations into the activity and calls onSerialLoaded once detail
 * and chapters are both there.
 */
public class AnimationMainFragment extends Fragment {

    /**
     * Passed unchanged to all three requests; ContentHttpHelper decides what it means.
     */
    static final int CACHE_POLICY = 3;

    /**
     * Set lazily by getAnimationActivity or directly in onCreateView; the drawing methods return
     * early while it is null.
     */
    private AnimationActivity activity;
    private View rootView;
    private TextView titleView;
    private TextView descView;
    private ColorImageButton favButton;
    private TextView stateView;
    private View contentView;
    private View gamesTitle;
    private RecyclerView chaptersView;
    private RecyclerView gamesView;
    private View recommendTitle;
    private HorizontalAdapter chapterAdapter;
    private AlbumAdapter gameAdapter;
    private SerialAdapter serialAdapter;

    // Results of the running load, for the serial in loadingId.
    private String loadingId;
    private SerialDetail loadedDetail;
    private ChapterList loadedChapters;
    /**
     * Set when detail or chapters fail. It turns the state view into a retry prompt and stops
     * onPartLoaded from publishing, even if the other part arrives later.
     */
    private boolean failed;
    // loadData before the fragment is attached runs once it is.
    private boolean loadRequested;

    public AnimationMainFragment() {
    }

    /**
     * Returns null while detached or when the host is another activity, and caches the cast after
     * the first success.
     */
    private AnimationActivity getAnimationActivity() {
        if (activity == null && getActivity() instanceof AnimationActivity) {
            activity = (AnimationActivity) getActivity();
        }
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs a load that was requested before attachment; the flag is cleared first, so it runs
        // once.
        if (loadRequested) {
            loadRequested = false;
            loadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_animation_main, container, false);
        // Every adapter below is built with the activity, so it is fetched before them.
        activity = (AnimationActivity) getActivity();
        titleView = (TextView) rootView.findViewById(R.id.animation_main_title);
        descView = (TextView) rootView.findViewById(R.id.animation_main_desc);
        favButton = (ColorImageButton) rootView.findViewById(R.id.animation_main_fav);
        stateView = (TextView) rootView.findViewById(R.id.animation_main_state);
        contentView = rootView.findViewById(R.id.animation_main_content);
        gamesTitle = rootView.findViewById(R.id.animation_main_games_title);
        chaptersView = (RecyclerView) rootView.findViewById(R.id.animation_main_chapters);
        gamesView = (RecyclerView) rootView.findViewById(R.id.animation_main_games);
        recommendTitle = rootView.findViewById(R.id.animation_main_recommend_title);
        RecyclerView recommendView = (RecyclerView) rootView.findViewById(R.id.animation_main_recommend);

        chapterAdapter = new HorizontalAdapter(activity, activity);
        chaptersView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        chaptersView.setAdapter(chapterAdapter);

        gameAdapter = new AlbumAdapter(activity, 1, activity);
        gamesView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        gamesView.setAdapter(gameAdapter);

        serialAdapter = new SerialAdapter(activity, activity);
        recommendView.setLayoutManager(new GridLayoutManager(activity, 3));
        // The grid does not handle nested scrolls itself.
        recommendView.setNestedScrollingEnabled(false);
        recommendView.setAdapter(serialAdapter);

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleFavorite();
            }
        });
        rootView.findViewById(R.id.animation_main_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSerialFragment();
            }
        });
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry after a failed load.
                if (failed) {
                    loadData();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws from whatever the activity already holds, so a view recreated after loading shows
        // the data at once without a new request.
        showState();
        refresh(1);
        refresh(2);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With rootView null, replies arriving after the view is gone change nothing on screen.
        rootView = null;
    }

    /**
     * Loads the activity's serial (serialId / serialType); replies for another serial are dropped.
     */
    public void loadData() {
        final AnimationActivity activity = getAnimationActivity();
        if (activity == null) {
            // Deferred until onAttach.
            loadRequested = true;
            return;
        }
        // The id is captured so each callback checks against the serial it was started for.
        // Example: the activity switches from serial A to B and loadData(B) runs; A's late reply
        // then fails isCurrent("A") and is dropped.
        final String serialId = activity.serialId;
        // Clearing the partial results and the failed flag makes this load wait for its own two
        // parts.
        loadingId = serialId;
        loadedDetail = null;
        loadedChapters = null;
        failed = false;
        // showState reads the activity's fields, so the loading text appears only when the
        // activity holds no detail or chapter list yet.
        showState();

        HttpUnit unit = new HttpUnit();
        unit.put("serial_id", serialId);
        unit.put("serial_type", activity.serialType);
        ContentHttpHelper.requestGet(URLCenter.getSerialDetail(), unit, new JsonBeanHttpResponseHandler(SerialDetail.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                if (!isCurrent(serialId)) {
                    return;
                }
                if (bean == null) {
                    // Offline: the detail kept with the serial's downloads.
                    bean = ChapterDownloader.getDownloadedSerialDetail(serialId);
                }
                // Fails only when neither the network nor the downloads yield a detail.
                if (bean == null) {
                    onLoadFailed();
                } else {
                    loadedDetail = (SerialDetail) bean;
                    onPartLoaded();
                }
            }
        }, CACHE_POLICY);

        unit = new HttpUnit();
        unit.put("serial_id", serialId);
        unit.put("serial_type", activity.serialType);
        ContentHttpHelper.requestGet(URLCenter.getChapterList(), unit, new JsonBeanHttpResponseHandler(ChapterList.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                if (!isCurrent(serialId)) {
                    return;
                }
                // Downloaded chapters are used only when the stored list has items; an empty
                // stored list counts as a failure.
                if (bean == null && !ChapterDownloader.getDownloadedChapterList(serialId).items.isEmpty()) {
                    bean = ChapterDownloader.getDownloadedChapterList(serialId);
                }
                if (bean == null) {
                    onLoadFailed();
                } else {
                    loadedChapters = (ChapterList) bean;
                    onPartLoaded();
                }
            }
        }, CACHE_POLICY);

        unit = new HttpUnit();
        unit.put("serial_id", serialId);
        unit.put("serial_type", activity.serialType);
        ContentHttpHelper.requestGet(URLCenter.getSerialRecommend(), unit, new JsonBeanHttpResponseHandler(SerialRecommend.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // A recommendation failure is silent: it never sets failed, and the page simply
                // shows no games or recommended serials.
                if (!isCurrent(serialId) || bean == null) {
                    return;
                }
                activity.serialRecommend = (SerialRecommend) bean;
                // refresh(1) returns early until detail and chapters are published; in that case
                // the refresh in onPartLoaded later draws the recommendations from
                // activity.serialRecommend.
                refresh(1);
                // The video controls are refreshed only once a detail exists.
                if (activity.serialDetail != null) {
                    activity.videoControlView.refreshInfo();
                }
            }
        }, CACHE_POLICY);
    }

    /**
     * A reply counts only if the activity is present and not finishing, and the id matches both
     * the activity's current serial and this fragment's latest load. TextUtils.equals also treats
     * two null ids as equal.
     */
    private boolean isCurrent(String serialId) {
        AnimationActivity activity = getAnimationActivity();
        return activity != null && !activity.isFinishing()
                && TextUtils.equals(serialId, activity.serialId) && TextUtils.equals(serialId, loadingId);
    }

    private void onLoadFailed() {
        failed = true;
        showState();
    }

    /**
     * Both the detail and chapter callbacks call this, and only the later of the two gets past the
     * check and publishes.
     */
    private void onPartLoaded() {
        if (loadedDetail == null || loadedChapters == null || failed) {
            return;
        }
        AnimationActivity activity = getAnimationActivity();
        // A null item list is replaced with an empty one, so refresh's adapters and indexOf always
        // get a list.
        if (loadedChapters.items == null) {
            loadedChapters.items = new java.util.ArrayList<>();
        }
        // Both fields are set before showState and onSerialLoaded, so those see detail and
        // chapters together.
        activity.serialDetail = loadedDetail;
        activity.chapterList = loadedChapters;
        showState();
        activity.onSerialLoaded();
        refresh(1);
        refresh(2);
    }

    private void showState() {
        if (rootView == null || activity == null) {
            return;
        }
        // The content shows whenever the activity holds both, even if the latest load failed.
        if (activity.serialDetail != null && activity.chapterList != null) {
            stateView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            stateView.setText(failed ? "加载失败，点击重试" : "加载中…");
        }
    }

    private void showRecommend() {
        if (rootView == null || activity == null) {
            return;
        }
        SerialRecommend recommend = activity.serialRecommend;
        // At least one hot item is needed; otherwise the title is hidden and the adapter gets
        // null.
        boolean has = recommend != null && recommend.hotItems != null && recommend.hotItems.size() > 0;
        recommendTitle.setVisibility(has ? View.VISIBLE : View.GONE);
        serialAdapter.setItems(has ? recommend.hotItems : null);
    }

    /**
     * 1: title, favourite and info; 2: the chapter selection.
     */
    public void refresh(int what) {
        if (rootView == null || activity == null) {
            return;
        }
        // The state view is updated on every refresh, even when there is nothing to draw yet.
        showState();
        SerialDetail detail = activity.serialDetail;
        // Neither part draws until both detail and chapter list are present; other values of what
        // only update the state view.
        if (detail == null || activity.chapterList == null) {
            return;
        }
        if (what == 1) {
            titleView.setText(detail.getTitle());
            descView.setText(detail.desc);
            descView.setVisibility(StringUtils.isEmpty(detail.desc) ? View.GONE : View.VISIBLE);
            // For serial type 2, the favourite state comes from the current chapter, with no
            // current chapter counting as not favourite; other types use the serial detail.
            boolean fav = activity.serialType == 2
                    ? activity.currentChapter != null && activity.currentChapter.isFav == 1
                    : detail.isFav == 1;
            favButton.setSelected(fav);
            java.util.ArrayList<GameItem> games = activity.serialRecommend != null ? activity.serialRecommend.gameItems : null;
            boolean hasGames = games != null && games.size() > 0;
            gamesTitle.setVisibility(hasGames ? View.VISIBLE : View.GONE);
            gamesView.setVisibility(hasGames ? View.VISIBLE : View.GONE);
            gameAdapter.setItems(games, activity.setId);
            chapterAdapter.setItems(activity.chapterList.items);
            showRecommend();
        } else if (what == 2) {
            chapterAdapter.setItems(activity.chapterList.items);
            // indexOf compares the current chapter against the list's items and returns -1 when it
            // is null or absent, in which case no scroll happens.
            int index = activity.chapterList.items.indexOf(activity.currentChapter);
            if (index >= 0) {
                chaptersView.scrollToPosition(index);
            }
            boolean fav = activity.serialType == 2
                    ? activity.currentChapter != null && activity.currentChapter.isFav == 1
                    : detail.isFav == 1;
            favButton.setSelected(fav);
        }
    }
}
