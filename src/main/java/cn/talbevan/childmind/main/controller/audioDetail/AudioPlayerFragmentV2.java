/*
 * Loads a chapter list for the activity's serialId from one of four sources, puts it into the
 * activity and starts playback through AudioActivity.initPlayback(). Later redraws read the static
 * AudioActivity.musicService rather than this fragment's fields. Every load takes a number from
 * loadSerial, and each asynchronous answer compares it, so only the newest reload can change the
 * activity's list. The cover and lyrics pages are child fragments that accept data before and
 * after their views exist. Lyrics files are fetched on a worker thread into the cache, and the
 * results are posted back through mainHandler.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterItem;
import cn.talbevan.childmind.model.JsonObj.Content.ChapterList;
import cn.talbevan.childmind.model.JsonObj.Content.SerialDetail;
import cn.talbevan.childmind.model.data.FinalDbHelper;
import cn.talbevan.childmind.model.download.DownloadItem;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.record.Record;
import cn.talbevan.childmind.model.record.RecordDbHelper;
import cn.talbevan.childmind.model.record.RecordList;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.json.JSONBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * The audio player page of AudioActivity: a pager with the cover page and the lyrics page
 * (LrcFragment) and its two indicators, the panel (title, favourite, download, play list) that holds
 * the control bar (progress, times, seek, mode, sleep timer, previous / play / next), and the
 * albums of the playing album's channel (AudioAlbumFragment) below.
 * reload() loads the serial detail and chapter list for activity.serialId (an album from the
 * server, the user's favourites "MyFavSerialID" from the server, the downloads "MyDownSerialID"
 * and the recent list "MyRcordSerialID" from the local records, or null for what the service
 * already plays) into the activity and hands them on through activity.initPlayback().
 */
public class AudioPlayerFragmentV2 extends BaseFragment {

    /**
     * These are pseudo serial ids for the user's own lists. reload() matches activity.serialId
     * against them before treating the id as a server album.
     */
    static final String MY_FAV_SERIAL_ID = "MyFavSerialID";
    static final String MY_DOWN_SERIAL_ID = "MyDownSerialID";
    static final String MY_RECORD_SERIAL_ID = "MyRcordSerialID";

    /** Bound by AudioPlayerFragmentV2_ViewBinding. */
    ViewPager mViewPager;
    ImageView ivIndicator0;
    ImageView ivIndicator1;
    /**
     * The view found in onCreated sits inside llPanel, so the panel and the bar controllers reach
     * the same child views.
     */
    LinearLayout llControlBar;

    /** 1 while the user holds the progress bar: AudioActivity then stops pushing progress. */
    public int seekState = 0;

    /**
     * Set in onCreated. While it is still null, reload() does nothing.
     */
    private AudioActivity activity;
    private PlayerPanelController panelController;
    private PlayerBarController barController;
    /**
     * Looked up in llControlBar in onCreated. updateProgress() returns early while it is null.
     */
    private SeekBar progressBar;
    private TextView playTimeView;
    private TextView totalTimeView;

    /**
     * Created at once so setTitle, setCover and setState can be called before the pager shows
     * them. instantiateItem may swap them for the instances the fragment manager restored.
     */
    private CoverFragment coverFragment = new CoverFragment();
    private LrcFragment lrcFragment = new LrcFragment();
    /**
     * Null until refreshRecommendAlbums() first runs. A new instance replaces it whenever the
     * channel changes.
     */
    private AudioAlbumFragment albumFragment;

    /**
     * Kept so refreshCover() can give it again to a cover page whose view was made anew.
     */
    private String title;
    /** The chapter whose lyrics the lyrics page shows or loads. */
    private String lyricContentId;
    /** Counts reloads, so the answer of an earlier one is dropped. */
    private int loadSerial = 0;
    /** After the first list, a new list starts at its first chapter, not at the intent's one. */
    private boolean firstListLoaded = false;

    /**
     * Carries lyric download results from the worker thread in refreshLyrics() back to the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_player, container, false);
    }

    @Override
    protected void onCreated() {
        // The cast fails unless the host activity is an AudioActivity.
        activity = (AudioActivity) getActivity();

        setupPager();

        // The panel's root holds the control bar, so both controllers reach the same mode, sleep
        // and transport views; the bar is made last and handles their taps, the panel redraws
        // them in refresh().
        LinearLayout panel = (LinearLayout) getView().findViewById(R.id.llPanel);
        panelController = new PlayerPanelController(panel);
        panelController.setFragment(this);
        barController = new PlayerBarController(llControlBar);

        progressBar = (SeekBar) llControlBar.findViewById(R.id.sbProgress);
        playTimeView = (TextView) llControlBar.findViewById(R.id.tvPlayTime);
        totalTimeView = (TextView) llControlBar.findViewById(R.id.tvTotalTime);
        // The bar's own change listener seeks; this only marks the drag for the activity's tick.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        seekState = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        seekState = 0;
                        break;
                }
                // Returning false lets the SeekBar handle the touch itself, so dragging and its
                // change listener work as usual.
                return false;
            }
        });

        // This is the first load. onRetry and other callers of the public reload() load again.
        reload();
    }

    private void setupPager() {
        // FragmentPagerAdapter keeps its pages in the child fragment manager by position, so
        // getItem is asked only for pages it does not hold yet.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? coverFragment : lrcFragment;
            }

            @Override
            public int getCount() {
                // Position 0 is the cover and position 1 the lyrics. showIndicator assumes the
                // same two positions.
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page kept by the fragment manager (re-created page) replaces the new instance.
                Object page = super.instantiateItem(container, position);
                if (page instanceof CoverFragment) {
                    // Keeps later setCover and setTitle calls going to the page that is actually
                    // on screen.
                    coverFragment = (CoverFragment) page;
                } else if (page instanceof LrcFragment) {
                    lrcFragment = (LrcFragment) page;
                }
                return page;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // The page listener is not called for the starting page, so the indicators are set once
        // here.
        showIndicator(mViewPager.getCurrentItem());
    }

    private void showIndicator(int position) {
        // For position 0 or 1, exactly one indicator is selected; any other value leaves both
        // unselected.
        ivIndicator0.setImageResource(position == 0 ? R.drawable.ic_audio_indicator_sel : R.drawable.ic_audio_indicator);
        ivIndicator1.setImageResource(position == 1 ? R.drawable.ic_audio_indicator_sel : R.drawable.ic_audio_indicator);
    }

    @Override
    public void onRetry() {
        reload();
    }

    // ------------------------------------------------------------------ loading

    /**
     * Loads the list for activity.serialId and hands it to the activity (initPlayback). A failed
     * or empty answer keeps a list that is already playing.
     */
    public void reload() {
        if (activity == null) {
            // Not created yet: onCreated loads.
            return;
        }
        // Each call takes a new number, and each answer is dropped once a newer reload has begun.
        // For example, if reload #2 starts while #1's request is out, #1's answer sees 1 != 2 and
        // returns.
        final int serial = ++loadSerial;
        if (firstListLoaded) {
            // setId applies only until a list has loaded successfully once; later loads clear it
            // so it cannot select a chapter in a different list.
            activity.setId = null;
        }
        String serialId = activity.serialId;

        if (serialId == null) {
            // Go on with what the service holds (the home music bar, the notification).
            MusicService service = AudioActivity.musicService;
            if (AudioActivity.hasPlayList()) {
                // setId takes the service's current chapter id before the service's own detail and
                // list go back through onListLoaded.
                activity.setId = service.getCurrentChapterItem().contentID;
                // Runs synchronously, without network or database access. A null error marks
                // success.
                onListLoaded(serial, service.getSerialDetail(), service.getChapterList(), null);
            } else {
                // Reached only when no id was given and nothing plays, so there is nothing to
                // load.
                showLoadingStateEmpty("没有正在播放的音频");
            }
        } else if (MY_DOWN_SERIAL_ID.equals(serialId)) {
            // Downloads are read from the local database on the calling thread, so no loading
            // state is shown first.
            onListLoaded(serial, createMyDetail(MY_DOWN_SERIAL_ID, "我的下载"), loadDownloadList(), null);
        } else if (MY_RECORD_SERIAL_ID.equals(serialId)) {
            showLoadingStateLoading();
            // Read off the main thread; the handler gets them back on it.
            RecordDbHelper.getRecordByType(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Other message kinds are ignored, and the loading state stays until
                    // MSG_RECORD_LIST arrives.
                    if (msg.what == RecordDbHelper.MSG_RECORD_LIST) {
                        onListLoaded(serial, createMyDetail(MY_RECORD_SERIAL_ID, "最近播放"),
                                createRecordList((RecordList) msg.obj), null);
                    }
                }
            }, RecordDbHelper.TYPE_LISTEN);
        } else {
            showLoadingStateLoading();
            // For a server album, the detail is requested first and the chapter list is chained in
            // its callback.
            loadSerialDetail(serial, serialId);
        }
    }

    private HttpUnit serialParams(String serialId) {
        HttpUnit unit = new HttpUnit();
        unit.put("serial_id", serialId);
        // Audio albums are serial type 3; the favourites list takes the type of its chapters.
        unit.put("serial_type", 3);
        return unit;
    }

    /**
     * The detail of one of the user's own lists (not an album of the server).
     */
    private static SerialDetail createMyDetail(String serialId, String title) {
        SerialDetail detail = new SerialDetail();
        detail.serialID = serialId;
        detail.serialType = 3;
        detail.title = title;
        // isMyDetial makes refreshRecommendAlbums keep the channel shown before instead of reading
        // channelID from this detail.
        detail.isMyDetial = true;
        return detail;
    }

    /**
     * The finished audio downloads, newest first as the download screen lists them, each playing
     * from its file.
     */
    private static ChapterList loadDownloadList() {
        ChapterList list = new ChapterList();
        // The list carries the pseudo id, while each item keeps the serial id of its real album
        // from the download row.
        list.serialID = MY_DOWN_SERIAL_ID;
        // Only finished downloads of type 3 are read, the same type number used for audio serials
        // in this file.
        List<DownloadItem> downloads = FinalDbHelper.getFinalDb().findAllByWhere(DownloadItem.class,
                "type=? AND status=?", null, 3, DownloadItem.STATE_DONE);
        // Walks the rows backwards, so the last row becomes chapter 1. For rows A, B and C, the
        // list is C(1), B(2), A(3).
        for (int i = downloads.size() - 1; i >= 0; i--) {
            DownloadItem download = downloads.get(i);
            ChapterItem item = new ChapterItem();
            item.contentID = download.getContentId();
            item.serialID = download.getSerialId();
            item.serialType = 3;
            item.title = download.getTitle();
            item.cover = download.getCoverImageUrl();
            item.index = list.items.size() + 1;
            list.items.add(item);
        }
        // Computes downState for every item before the filter below reads it.
        list.refreshItemDownState();
        // Only chapters whose file is still there.
        for (int i = list.items.size() - 1; i >= 0; i--) {
            if (list.items.get(i).downState != 1) {
                list.items.remove(i);
            }
        }
        return list;
    }

    /**
     * The chapter last listened to in each album, the most recent first.
     */
    private static ChapterList createRecordList(RecordList records) {
        ChapterList list = new ChapterList();
        list.serialID = MY_RECORD_SERIAL_ID;
        // A null RecordList gives an empty list, which onListLoaded reports as empty.
        if (records != null) {
            for (Record record : records.getItems()) {
                ChapterItem item = record.getChapterItem();
                // Records without a chapter or without a content id are skipped.
                if (item != null && !StringUtils.isEmpty(item.contentID)) {
                    // Fills a missing serialID from the record, so the chapter still points at its
                    // album.
                    if (StringUtils.isEmpty(item.serialID)) {
                        item.serialID = record.getSerialId();
                    }
                    list.items.add(item);
                }
            }
        }
        list.refreshItemDownState();
        return list;
    }

    private void loadSerialDetail(final int serial, final String serialId) {
        ContentHttpHelper.requestGet(URLCenter.getSerialDetail(), serialParams(serialId), new JsonBeanHttpResponseHandler(SerialDetail.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                // The answer is dropped if a newer reload started or the activity is finishing,
                // and nothing changes on screen.
                if (serial != loadSerial || isFinishing()) {
                    return;
                }
                if (bean == null) {
                    // An empty string rather than null marks a failure without a message, so
                    // onListLoaded still treats it as an error.
                    onListLoaded(serial, null, null, msg != null ? msg : "");
                } else {
                    // The chapter list is requested only after the detail succeeded, and the
                    // detail is carried along so both arrive together.
                    loadChapterList(serial, serialId, (SerialDetail) bean);
                }
            }
        }, 0);
    }

    private void loadChapterList(final int serial, String serialId, final SerialDetail detail) {
        ContentHttpHelper.requestGet(URLCenter.getChapterList(), serialParams(serialId), new JsonBeanHttpResponseHandler(ChapterList.class) {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
                if (serial != loadSerial || isFinishing()) {
                    return;
                }
                if (bean == null) {
                    onListLoaded(serial, null, null, msg != null ? msg : "");
                } else {
                    ChapterList list = (ChapterList) bean;
                    // Downloaded chapters play from their files, also offline.
                    list.refreshItemDownState();
                    onListLoaded(serial, detail, list, null);
                }
            }
        }, 0);
    }

    /**
     * error is null when the lists were loaded (an empty list is not an error).
     */
    private void onListLoaded(int serial, SerialDetail detail, ChapterList list, String error) {
        // Checked again because the service and record paths call here directly, not only the
        // network callbacks.
        if (serial != loadSerial || isFinishing()) {
            return;
        }
        // A null list, null items or zero items all count as empty.
        boolean empty = list == null || list.items == null || list.items.size() == 0;
        // Only a detail together with at least one chapter replaces the activity's list. A detail
        // with an empty list falls through to the branches below.
        if (detail != null && !empty) {
            firstListLoaded = true;
            activity.serialDetail = detail;
            activity.chapterList = list;
            // Hides the tip, gives the list to the service and redraws this page; without the
            // service yet, it runs again once the service is bound.
            activity.initPlayback();
            return;
        }

        if (activity.serialDetail != null) {
            // Keep what is playing; the album list stays usable.
            hideLoadingStateTip();
            // Restores serialId to the playing album, so a later reload or retry asks for it and
            // not for the list that failed.
            activity.serialId = activity.serialDetail.serialID;
            if (error != null) {
                // An empty error is passed on as null, which gives the network error toast without
                // a message.
                ToastHelper.showNetworkError(StringUtils.isEmpty(error) ? null : error);
            } else {
                ToastHelper.show("列表中还没有音频");
            }
            return;
        }
        // With nothing loaded before, an error shows the data error tip and an empty answer shows
        // the empty tip.
        if (error != null) {
            showDataErrorStateTip();
        } else {
            showLoadingStateEmpty("列表中还没有音频");
        }
    }

    // ------------------------------------------------------------------ drawing

    public void setTitle(String title) {
        // Stored so refreshCover can give it again to a cover page made anew.
        this.title = title;
        coverFragment.setTitle(title);
    }

    /**
     * Redraws the whole page after a list was given to the service.
     */
    public void updateUi() {
        refreshViews();
        refreshLyrics();
        updateProgress();
    }

    /**
     * Title, favourite, download, play mode and play state of the panel, and the cover.
     */
    public void refreshViews() {
        // Skipped before onCreated and after the view is gone. The cover page still stores the
        // data and shows it once its view exists.
        if (panelController != null && getView() != null) {
            panelController.refresh();
        }
        refreshCover();
    }

    public void refreshPlayState() {
        refreshViews();
        updateProgress();
    }

    /**
     * The chapter changed, or its download state: redraw it and load its lyrics.
     */
    public void refreshCurrentItem() {
        if (activity != null && activity.chapterList != null) {
            // The download state may have changed, so it is computed again before the panel
            // redraws.
            activity.chapterList.refreshItemDownState();
        }
        refreshViews();
        refreshLyrics();
        updateProgress();
    }

    /**
     * Position and duration of the service's player into the bar and the times.
     */
    public void updateProgress() {
        if (progressBar == null || getView() == null) {
            return;
        }
        MusicService service = AudioActivity.musicService;
        int position = 0;
        int duration = 0;
        // Without a service or a list, both values stay 0, which shows 00:00 / 00:00 and an empty
        // bar.
        if (service != null && AudioActivity.hasPlayList()) {
            // Negative values from the player are clamped to 0.
            position = Math.max(service.getPlayerPosition(), 0);
            duration = Math.max(service.getPlayerDuration(), 0);
        }
        // Keeps the thumb in range. For example, position 61000 with duration 60000 shows 01:00 /
        // 01:00.
        if (position > duration) {
            position = duration;
        }
        progressBar.setMax(duration);
        progressBar.setProgress(position);
        playTimeView.setText(formatTime(position));
        totalTimeView.setText(formatTime(duration));
    }

    private static String formatTime(int ms) {
        // Milliseconds are truncated, so 125999 ms gives 125 s and shows 02:05. Minutes are not
        // capped, so 3600000 ms shows 60:00.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void showPlayList() {
        if (activity != null) {
            activity.showPlayList();
        }
    }

    /**
     * Shows the albums of the playing album's channel (AudioActivity.channelId) below the player;
     * the user's own lists keep the channel shown before. The album list is made anew only when
     * the channel changes.
     */
    public void refreshRecommendAlbums() {
        if (activity == null || getView() == null || isFinishing()) {
            return;
        }
        // When the service holds a list, its detail wins over the activity's, so the channel
        // follows what actually plays.
        SerialDetail detail = AudioActivity.hasPlayList() ? AudioActivity.musicService.getSerialDetail() : activity.serialDetail;
        int channelId = AudioActivity.channelId;
        // User lists, and details without a positive channelID, keep the current
        // AudioActivity.channelId.
        if (detail != null && !detail.isMyDetial && detail.channelID > 0) {
            channelId = detail.channelID;
        }
        // A new fragment is made on the first call or after a channel change; otherwise the
        // existing one only redraws its rows.
        if (albumFragment == null || channelId != AudioActivity.channelId) {
            AudioActivity.channelId = channelId;
            albumFragment = new AudioAlbumFragment();
            // commitAllowingStateLoss lets the replace run even after the state was saved, though
            // the change can then be lost on restore.
            getChildFragmentManager().beginTransaction().replace(R.id.flAlbums, albumFragment).commitAllowingStateLoss();
        } else if (albumFragment.adapter != null) {
            albumFragment.adapter.notifyDataSetChanged();
        }
    }

    private void refreshCover() {
        MusicService service = AudioActivity.musicService;
        String cover = null;
        // Without a list, cover stays null and the cover page shows its placeholder.
        if (AudioActivity.hasPlayList()) {
            ChapterItem item = service.getCurrentChapterItem();
            if (item != null) {
                cover = item.getCover();
            }
            // The chapter's cover wins, and the album cover is used only when the chapter has
            // none.
            if (StringUtils.isEmpty(cover) && service.getSerialDetail() != null) {
                cover = service.getSerialDetail().getCover();
            }
        }
        coverFragment.setCover(cover);
        if (title != null) {
            coverFragment.setTitle(title);
        }
    }

    /**
     * The lyrics page follows the playing chapter: its lrcUrl is fetched into the cache once and
     * shown from there; a chapter without one shows "no lyrics".
     */
    private void refreshLyrics() {
        if (!AudioActivity.hasPlayList()) {
            return;
        }
        final ChapterItem item = AudioActivity.musicService.getCurrentChapterItem();
        // An unchanged chapter returns here, so repeated redraws do not load the lyrics again. A
        // null item keeps what is already shown.
        if (item == null || TextUtils.equals(item.contentID, lyricContentId)) {
            return;
        }
        // Set before any loading, so the chapter is not checked again until another one plays.
        // This holds after a failed download too, which is not retried until the chapter changes.
        lyricContentId = item.contentID;
        if (StringUtils.isEmpty(item.lrcUrl) || getContext() == null) {
            lrcFragment.setState(0);
            return;
        }
        // Cached by content id under the cache folder. For example, content id 42 uses lrc/42.lrc.
        final File file = new File(new File(getContext().getCacheDir(), "lrc"), item.contentID + ".lrc");
        // An empty file counts as missing and is fetched again.
        if (file.exists() && file.length() > 0) {
            // Drops the previous chapter's lyrics before this file's text arrives.
            lrcFragment.setState(1);
            lrcFragment.setLocalFileUri(file.getAbsolutePath());
            return;
        }
        lrcFragment.setState(1);
        final String url = item.lrcUrl;
        // The network read runs on a plain thread, because downloadFile blocks.
        new Thread() {
            @Override
            public void run() {
                final boolean ok = downloadFile(url, file);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is ignored if another chapter started playing in the
                        // meantime.
                        if (!TextUtils.equals(item.contentID, lyricContentId)) {
                            return;
                        }
                        if (ok) {
                            lrcFragment.setLocalFileUri(file.getAbsolutePath());
                        } else {
                            lrcFragment.setState(3);
                        }
                    }
                });
            }
        }.start();
    }

    private static boolean downloadFile(String url, File file) {
        HttpURLConnection connection = null;
        // Data is written to a .part file and renamed only when complete, so a broken download
        // never leaves a .lrc file that the exists-and-non-empty check would accept.
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 counts as failure and leaves no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even when a read or write throws, and the outer catch
                // then returns false.
                out.close();
                in.close();
            }
            // A zero-length body or a failed rename both return false.
            return part.length() > 0 && part.renameTo(file);
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path. After a successful rename the part file no longer exists, so
            // this delete does nothing.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cover page of the pager: the chapter's (or album's) cover and the album title.
     */
    public static class CoverFragment extends Fragment {
        private ImageView coverView;
        private TextView titleView;
        private String title;
        private String cover;
        /**
         * True once the current cover was given to the image view. It keeps Glide from loading the
         * same URL again on every setTitle or redraw.
         */
        private boolean coverShown;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_audio_cover, container, false);
            coverView = (ImageView) root.findViewById(R.id.ivCover);
            titleView = (TextView) root.findViewById(R.id.tvCoverTitle);
            // A new view has no image yet, so the cover must be drawn again.
            coverShown = false;
            show();
            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cleared so that setters called while the page has no view only store their values.
            coverView = null;
            titleView = null;
        }

        void setTitle(String title) {
            this.title = title;
            show();
        }

        void setCover(String cover) {
            // Only a different URL forces a new load; the same URL keeps the image already shown.
            if (!TextUtils.equals(cover, this.cover)) {
                this.cover = cover;
                coverShown = false;
            }
            show();
        }

        private void show() {
            if (titleView != null) {
                titleView.setText(title != null ? title : "");
            }
            if (coverView != null && !coverShown) {
                coverShown = true;
                // A null or empty cover shows the built-in placeholder.
                if (StringUtils.isEmpty(cover)) {
                    coverView.setImageResource(R.drawable.ic_audio_cover);
                } else {
                    GlideHelper.display(coverView, cover);
                }
            }
        }
    }
}
