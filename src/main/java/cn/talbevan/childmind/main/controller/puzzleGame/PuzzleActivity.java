/*
 * Runs a multi-level drag puzzle whose levels come from one game description fetched by game id.
 * onCreate starts the fetch, and loadLevel parses the stored JSON, downloads the current level's
 * pictures and audio, and then setupBoard puts the main image and the shuffled pieces into the
 * DragLayout while the next level's files start downloading. DragLayout calls back through
 * onVideoPlay for clips and onComplete when a level is solved. A solved level either posts
 * LEVEL_PASSED, which later becomes LOAD_LEVEL to clear the board and advance currentIndex, or, on
 * the last level, submits the total score and shows the completion dialog. currentIndex,
 * gameItems, gameJson, gameTask, totalScore, scoreAdded and successPlayer are shared across these
 * callbacks.
 */
package cn.talbevan.childmind.main.controller.puzzleGame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.main.dialog.DialogHelper;
import cn.talbevan.childmind.main.dialog.PuzzleCompletedDialog;
import cn.talbevan.childmind.model.data.DownloadGame.GameTask;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskHelper;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskItem;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskListener;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.data.UserMedalItem;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.childmind.model.network.utils.JsonObjectResponseHandler;
import cn.talbevan.childmind.model.other.ToastHelper;
import cn.talbevan.childmind.model.other.UserBehavior;
import cn.talbevan.childmind.model.puzzle.GameItem;
import cn.talbevan.childmind.model.puzzle.GameTool;
import cn.talbevan.childmind.model.puzzle.PintuItem;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.HandlerUtils;
import cn.talbevan.utils.LogOut;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.SwingAnimation;
import cn.talbevan.utils.explosion.ExplosionField;
import cn.talbevan.utils.json.JSONBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * DragLayout reports completion and clip playback through the two listener interfaces, and
 * BaseHandlerCallback gives handleMessage the messages sent through the handler built in onCreate.
 */
public class PuzzleActivity extends BaseActivity implements DragLayout.CompletionListener, DragLayout.VideoPlayListener, BaseHandlerCallback
{
    private int screenWidth;
    private int screenHeight;
    private ImageView mainImageView;
    private ImageView backButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private RelativeLayout dragBackground;
    /**
     * Static, so a width computed on one launch stays for later instances in the same process, and
     * onCreate only computes it while it is still zero or negative.
     */
    public static int pieceWidth;
    // when set, pieces are laid out in a single row instead of stacked at the right edge
    public static boolean placeInRow = false;
    private ImageView rowView;
    private int currentIndex = 0;
    /**
     * Replaced by the list parsed in each loadLevel call, so it always reflects the most recent
     * parse of gameJson.
     */
    public List<GameItem> gameItems = new ArrayList<GameItem>();
    private long startTime = 0;
    /**
     * Holds the server's is_add value, and final score submission in onComplete happens only while
     * it is 0.
     */
    public int scoreAdded = 0;
    /**
     * Player for the last clip started by onVideoPlay, or null when that clip had no URL; its end
     * decides when level advance and the final dialog happen.
     */
    MediaPlayer successPlayer;
    ExplosionField explosionField;
    SwingAnimation swingIn;
    SwingAnimation swingOut;
    /**
     * Download task of the level now on screen; onVideoPlay resolves clip paths through it, so it
     * must belong to the current level.
     */
    GameTask gameTask;
    private DragLayout dragLayout;
    public ImageView koImage;
    /**
     * Message codes for handleMessage; their values only need to differ from each other and from
     * other codes sent to this handler.
     */
    private static final int LOAD_LEVEL = 20170322;
    private static final int LEVEL_PASSED = 20170308;
    public int gameId;
    public String videoUrl;
    public BaseHandler handler;
    /**
     * Game description kept as text so replay and each next level are built from it without
     * fetching again.
     */
    public String gameJson;
    /**
     * Sum of the scores of levels solved since the start or the last replay, and it is sent with
     * the final score request.
     */
    int totalScore = 0;
    boolean levelDone = false;

    /**
     * Focus changes are not acted on; the listener exists so the same object can be passed to both
     * request and abandon.
     */
    @SuppressLint("NewApi")
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {}
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_puzzle);
        handler = new BaseHandler(this);
        showLoadingStateLoading();
        readIntentExtras();
        dragBackground = (RelativeLayout) findViewById(R.id.dragbackground);
        backButton = (ImageView) findViewById(R.id.back);
        progressText = (TextView) findViewById(R.id.pb_value);
        progressBar = (ProgressBar) findViewById(R.id.pb_progressbar);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        dragLayout = (DragLayout) findViewById(R.id.background);
        rowView = (ImageView) findViewById(R.id.row);
        koImage = (ImageView) findViewById(R.id.ko);
        explosionField = new ExplosionField(this);
        loadGameTool();
        // Picks a width from screen height: a height of 800 gives 90, 1080 gives 170, and 1920 or
        // more gives 240.
        if (pieceWidth <= 0) pieceWidth = ScreenUtils.getScreenHeight(this) <= 800 ? 90 : ScreenUtils.getScreenHeight(this) < 1920 ? 170 : 240;
        // The rowView column is pieceWidth wide, full height and pinned to the top right corner,
        // where stacked pieces are placed.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pieceWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rowView.setLayoutParams(lp);
        // Focus is requested for music playback here and given up again in onDestroy.
        requestAudioFocus();
        // Set once here. onComplete resets it after each level, so every behavior record measures
        // a single level.
        if (startTime == 0)
            startTime = System.currentTimeMillis();
        swingIn = new SwingAnimation(0.0f, 40.0f, -40.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        swingOut = new SwingAnimation(0.0f, 0.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    }

    /**
     * Sends the current level's medal id, the game id, type 1 and op_type 1, and stores the
     * reply's is_add in scoreAdded. gameItems must already hold currentIndex, so callers run it
     * after loadLevel has filled the list.
     */
    private void requestScoreUpdate()
    {
        HttpUnit unit = new HttpUnit();
        unit.put("id", gameItems.get(currentIndex).getMedal_id());
        unit.put("cid", gameId);
        unit.put("type", 1);
        unit.put("op_type", 1);
        ContentHttpHelper.requestGet(URLCenter.getScoreUpdate(), unit, new JsonObjectResponseHandler()
        {

            @Override
            public void onSuccess(JSONObject response)
            {

                try
                {
                    // If the key is missing or not an int, the exception is swallowed and
                    // scoreAdded keeps its earlier value.
                    scoreAdded = response.getInt("is_add");
                } catch (Exception e)
                {

                }
            }

            @Override
            public void onFailure(Throwable e)
            {
            }
        });
    }


    /**
     * Looks the service up through the application context and returns null if the result is not
     * an AudioManager.
     */
    public AudioManager getAudioManager()
    {
        Object obj = BaseApplication.getInstance().getApplicationContext().getSystemService(AUDIO_SERVICE);
        if (obj instanceof AudioManager)
            return (AudioManager) obj;
        else
            return null;
    }

    @SuppressLint("NewApi")
    private void requestAudioFocus()
    {
        // Any exception from the focus call is logged and otherwise ignored, so audio focus never
        // stops the game from starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            try
            {
                AudioManager audioManager = getAudioManager();
                if (audioManager != null)
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception e)
            {
                LogOut.err(e);
            }
        }
    }

    @SuppressLint("NewApi")
    public void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            try
            {
                AudioManager audioManager = getAudioManager();
                if (audioManager != null)
                    audioManager.abandonAudioFocus(audioFocusListener);
            } catch (Exception e)
            {
                LogOut.err(e);
            }
        }
    }

    /**
     * Fills gameId and the intro clip URL from the launching intent; loadGameTool sends gameId, so
     * this runs before it in onCreate.
     */
    private void readIntentExtras()
    {
        if (getIntent() != null)
        {
            gameId = getIntent().getExtras().getInt("gameId");
            videoUrl = getIntent().getExtras().getString("video");
        }
    }
    /**
     * 获取拼图资产
     */


    private void loadGameTool()
    {
        HttpUnit unit = new HttpUnit();
        unit.put("id", gameId);

        // Fetches the game description for gameId and parses it as GameTool; on error the data
        // warning state is shown, and onRetry calls this again.
        ContentHttpHelper.requestGet(URLCenter.getGameTool(), unit, new JsonBeanHttpResponseHandler(GameTool.class)
        {
            @Override
            public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean rSet, String err)
            {
                handleGameTool(handler, (GameTool) bean, rSet, err);
            }

            public void handleGameTool(JsonBeanHttpResponseHandler handler, GameTool bean, ResultJBean rSet, String err)
            {
                if (err == null)
                {
                    // The description is stored before loadLevel so later levels and replay can
                    // reparse it; requestScoreUpdate comes after because it reads the list
                    // loadLevel just filled.
                    gameJson = bean.toString();
                    loadLevel(gameJson, currentIndex);
                    if (gameItems != null && gameItems.size() > currentIndex) requestScoreUpdate();
                } else
                {
                    showLoadingStateDataWarning();
                }
            }

        });
    }


    /**
     * Builds the same set of downloads as loadLevel does for the given index and starts them,
     * while the previous level is already on screen; its listener ignores progress and the result.
     */
    public void downloadItemAssets(final String gameJson, final int currentIndex)
    {
        List<GameItem> gameItems = JSONBean.getJSONBean(gameJson, GameTool.class).items;
        // Returns when the index is past the end: with 3 levels and index 3, 3 < 4 holds, so the
        // level after the last is never requested.
        if (gameItems != null && gameItems.size() < currentIndex + 1)
            return;
        if (gameItems == null || gameItems.size() <= 0)
            return;

        GameTask gameTask = new GameTask(String.valueOf(gameItems.get(currentIndex).id));
        // The intro clip is added only when its URL is non-null, non-empty and not the literal
        // text "null".
        if (videoUrl != null && !"".equals(videoUrl) && !"null".equals(videoUrl))
            gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(videoUrl));
        // Empty URLs are skipped for the level clip, background, main image and each piece's image
        // and clip, so only listed files are downloaded.
        if (!"".equals(gameItems.get(currentIndex).video))
            gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(gameItems.get(currentIndex).video));
        if (!"".equals(gameItems.get(currentIndex).background))
            gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).background));
        if (!"".equals(gameItems.get(currentIndex).main_img))
            gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).main_img));
        for (int i = 0; i < gameItems.get(currentIndex).tool_items.size(); i++)
        {
            if(!"".equals(gameItems.get(currentIndex).tool_items.get(i).image))
                gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).tool_items.get(i).image));
            if(!"".equals(gameItems.get(currentIndex).tool_items.get(i).video))
                gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(gameItems.get(currentIndex).tool_items.get(i).video));
        }
        GameTaskHelper.startDownloadGameTask(gameTask, new GameTaskListener()
        {
            @Override
            public void onProgress(GameTask gameTask, int progress)
            {

            }

            @Override
            public void onComplete(GameTask gameTask, boolean complete, String message)
            {

            }
        });
    }
    /**
     * 关卡加载
     */

    public void loadLevel(final String gameJson, final int currentIndex)
    {
        // Reparses the whole description and replaces gameItems before any checks, so every caller
        // sees the list for the index it passes.
        GameTool tool = JSONBean.getJSONBean(gameJson, GameTool.class);
        gameItems = tool.items;
        // An empty list shows an empty state with a message, while a null list returns silently
        // and leaves the loading state up.
        if (gameItems != null && gameItems.size() ==0){
            showLoadingStateEmpty("没有拼图零件");
            return;
        }
        if (gameItems == null || gameItems.size() <= 0)
            return;

        // The task is named by the level's id and stored in the field, so later clip lookups in
        // onVideoPlay go through this level's files.
        gameTask = new GameTask(String.valueOf(gameItems.get(currentIndex).id));
        if (videoUrl != null && !"".equals(videoUrl) && !"null".equals(videoUrl))
            gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(videoUrl));
        if (!"".equals(gameItems.get(currentIndex).video))
            gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(gameItems.get(currentIndex).video));
        if (!"".equals(gameItems.get(currentIndex).background))
            gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).background));
        if (!"".equals(gameItems.get(currentIndex).main_img))
            gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).main_img));
        for (int i = 0; i < gameItems.get(currentIndex).tool_items.size(); i++) {
            if(!"".equals(gameItems.get(currentIndex).tool_items.get(i).image))
                gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(gameItems.get(currentIndex).tool_items.get(i).image));
            if(!"".equals(gameItems.get(currentIndex).tool_items.get(i).video))
                gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(gameItems.get(currentIndex).tool_items.get(i).video));
        }
        GameTaskHelper.startDownloadGameTask(gameTask, new GameTaskListener() {
            @Override
            public void onProgress(GameTask gameTask, int progress) {
                Log.i("puzzle","puzzle_progress==");
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onComplete(GameTask gameTask, boolean success, String msg) {
                // Success is judged only by a null message; the boolean flag is not consulted.
                if (msg == null) {
                    hideLoadingStateTip();
                    // The board is built only once every file of the level is local, and only then
                    // does the next level's download start.
                    setupBoard(gameItems, gameTask);
                    downloadItemAssets(gameJson, currentIndex + 1);

                } else {
                    ToastHelper.show("游戏下载失败");
                    showLoadingStateDataWarning();
                }
            }

        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Log.i("tag", "stop");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.i("tag", "restart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("tag", "resume");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops any sound still playing and gives up the audio focus taken in onCreate.
        AudioHelper.stopAllSound();
        abandonAudioFocus();
    }

    //放置拼图零件
    public void placePiece(Context context, PintuItem pintuItem, int top, GameTask gameTask)
    {
        // Runs only for a piece without an image view, so calling it twice for one piece adds only
        // one view.
        if (pintuItem.imageView == null)
        {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(gameTask.getLocalPic(pintuItem.image));
            // Sets the left edge from screenWidth, so setupBoard must set screenWidth first; with
            // 1080 and pieceWidth 170, 170 * 0.85 = 144.5 truncates to 144, giving 936.
            pintuItem.setmLeft(screenWidth - (int) (pieceWidth * 0.85f));
            pintuItem.setLineSpacing(20);
            pintuItem.setImageView(imageView);
            dragLayout.addView(imageView);
        }
    }

    //放置拼图零件(重载)
    public void placePiece(Context context, int left, int top, PintuItem pintuItem, GameTask gameTask)
    {
        // Places a piece at an explicit left and top, again only when the piece has no image view
        // yet.
        if (pintuItem.imageView == null)
        {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(gameTask.getLocalPic(pintuItem.image));

            pintuItem.setmLeft(left);
            pintuItem.setmTop(top);
            pintuItem.setImageView(imageView);
            dragLayout.addView(imageView);
        }
    }
    /**
     * 拼图设置
     */

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setupBoard(List<GameItem> gameItems, GameTask gameTask)
    {
        // The bar counts levels, not pieces: on the second of five levels it is set to 2 and the
        // text reads 2/5.
        progressBar.setMax(gameItems.size());
        progressBar.setProgress(currentIndex + 1);
        progressText.setText((currentIndex + 1) + "/" + gameItems.size());
        // Clearing the reference first makes every call create and add a new main image view,
        // sized from the level's main image width and height.
        mainImageView = null;
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = manager.getDefaultDisplay().getWidth();
        screenHeight = manager.getDefaultDisplay().getHeight();
        dragBackground.setBackground(new BitmapDrawable(gameTask.getLocalPic(gameItems.get(currentIndex).background)));
        if (mainImageView == null)
        {
            mainImageView = new ImageView(this);
            mainImageView.setBackground(new BitmapDrawable(gameTask.getLocalPic(gameItems.get(currentIndex).main_img)));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(gameItems.get(currentIndex).getMain_img_width(),
                    gameItems.get(currentIndex).getMain_img_height());
            mainImageView.setLayoutParams(lp);
            dragLayout.addView(mainImageView);
        }
        List<PintuItem> pintuItems = gameItems.get(currentIndex).tool_items;
        // Shuffles the level's piece list in place, so the piece order changes on every setup,
        // including replay.
        Collections.shuffle(pintuItems);
        for (int i = 0; i < pintuItems.size(); i++)
        {
            // Row mode puts piece i at left 100 + 150 * i and top 100, so the fourth piece (i = 3)
            // lands at 550.
            if (placeInRow)
            {
                placePiece(this, 100 + 150 * i, 100, pintuItems.get(i), gameTask);
            } else
            {
                if (i == 0)
                {
                    placePiece(this, pintuItems.get(0), 0, gameTask);
                } else
                {
                    // In stacked mode each value passed after the first is the previous piece's
                    // top plus its image height.
                    placePiece(this, pintuItems.get(i), pintuItems.get(i - 1).mTop + pintuItems.get(i - 1).getImage_height(), gameTask);
                }
            }
        }
        // Hands the views and the current level's item to DragLayout, which later reports
        // completion through onComplete.
        dragLayout.initViews(this,mainImageView, backButton, progressBar, progressText, koImage, gameItems.get(currentIndex));
        dragLayout.setExplosion(explosionField);
        // The intro clip from the intent plays only when the first level is set up, not on later
        // levels.
        if(currentIndex == 0)
            if (videoUrl != null && !"".equals(videoUrl) && !"null".equals(videoUrl))
                AudioHelper.playSound(gameTask.getLocalAudioUri(videoUrl));
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void clearBoard()
    {

        // The background fades from half to full opacity over 2000 ms; the listener does nothing.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        this.findViewById(R.id.dragbackground).startAnimation(alphaAnimation);
        // Removes every piece and the main image from the drag area so setupBoard can add the next
        // level's views.
        dragLayout.removeAllViews();
        swingIn.cancel();
        // Stops the swing, resets the finish image with the zero-rotation animation and hides it.
        koImage.startAnimation(swingOut);
        koImage.setVisibility(View.GONE);
    }

    @Override
    public void onComplete(boolean isComplete)
    {
        // A false flag is ignored, so nothing below runs until the level is solved.
        if (isComplete)
        {
            UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_GAME);
            boolean isLastLevel = (gameItems != null && gameItems.size() > 0 && currentIndex == gameItems.size() - 1) ? true : false;
            boolean isFirstLevel = (gameItems != null && gameItems.size() > 0 && currentIndex == 0) ? true : false;

            // Adds the level's score before any branch, so the final request includes the last
            // level as well.
            totalScore += gameItems.get(currentIndex).getScore();
            if (startTime > 0)
            {
                // Writes "9601", the seconds spent, the level id and the game id; 45 seconds on
                // level 12 of game 7 gives "960145|12|7".
                UserBehavior.writeBehavorior("9601" + (System.currentTimeMillis() - startTime) / 1000 + "|" + gameItems.get(currentIndex).id + "|" + gameId);
                UserBehavior.upload();
                startTime = System.currentTimeMillis();
            }
            // For any level but the last, the finish image is hidden and the next level is
            // scheduled through handleMessage.
            if (!isLastLevel)
            {
                koImage.setVisibility(View.GONE);
                HandlerUtils.sendMessage(handler,LEVEL_PASSED);
            } else
            {
                // On the last level, when a clip was started the sound, score request and dialog
                // wait until that clip ends.
                if (successPlayer != null)
                {
                    successPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            AudioHelper.playAssetSound("game_success.mp3");
                            // Score is submitted only when the earlier is_add reply was 0 or never
                            // arrived.
                            if (scoreAdded == 0){
                                HttpUnit unit = new HttpUnit();
                                unit.put("id", gameItems.get(currentIndex).getMedal_id());
                                unit.put("cid", gameId);
                                unit.put("type", 1);
                                // Unlike requestScoreUpdate, this request carries the accumulated
                                // score and has no op_type.
                                unit.put("score", totalScore);
                                ContentHttpHelper.requestGet(URLCenter.getScoreUpdate(), unit, new JsonObjectResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        Log.i("response", "response==" + response.toString());
                                        int is_lighten = response.optInt("is_lighten");
                                        int prize_type = response.optInt("prize_type");
                                        // Only a reply with is_lighten 1 stores the flag, prize
                                        // type and a medal item with the current game honor count;
                                        // other replies and failures change nothing.
                                        if (is_lighten == 1) {
                                            SPF.setIsLighten(is_lighten);
                                            SPF.setPrizeType(prize_type);
                                            SPF.setUserMedalItem(new UserMedalItem(UserMedalCenter.TYPE_GAME, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_GAME)));
                                        }

                                    }

                                    @Override
                                    public void onFailure(Throwable e) {

                                    }
                                });
                            }
                            DialogHelper.showPuzzleCompletedDialog(PuzzleActivity.this, gameItems.get(currentIndex).getMedal_title(), new PuzzleCompletedDialog.PuzzleListener()
                            {
                                @Override
                                public void onReplay(View view ,BaseDialog dialog)
                                {
                                    // Replay reuses the stored description without fetching,
                                    // restarts from the first level with a zero total and asks
                                    // again for is_add.
                                    levelDone = true;
                                    showLoadingStateLoading();
                                    clearBoard();
                                    currentIndex = 0;
                                    totalScore = 0;
                                    loadLevel(gameJson, currentIndex);
                                    requestScoreUpdate();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onClose(View view ,BaseDialog dialog)
                                {
                                    // Closing the dialog finishes the activity.
                                    levelDone = true;
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    });
                } else
                {
                    // With no clip player, the success sound, score request and dialog all happen
                    // at once.
                    AudioHelper.playAssetSound("game_success.mp3");
                    if (scoreAdded == 0){

                        HttpUnit unit = new HttpUnit();
                        unit.put("id", gameItems.get(currentIndex).getMedal_id());
                        unit.put("cid", gameId);
                        unit.put("type", 1);
                        unit.put("score", totalScore);
                        ContentHttpHelper.requestGet(URLCenter.getScoreUpdate(), unit, new JsonObjectResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Log.i("response", "response==" + response.toString());
                                int is_lighten = response.optInt("is_lighten");
                                int prize_type = response.optInt("prize_type");
                                if (is_lighten == 1) {
                                SPF.setIsLighten(is_lighten);
                                SPF.setPrizeType(prize_type);
                                SPF.setUserMedalItem(new UserMedalItem(UserMedalCenter.TYPE_GAME, UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_GAME)));
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {

                            }
                        });
                    }

                    DialogHelper.showPuzzleCompletedDialog(this, gameItems.get(currentIndex).getMedal_title(), new PuzzleCompletedDialog.PuzzleListener()
                    {
                        @Override
                        public void onReplay(View view,BaseDialog dialog)
                        {
                            levelDone = true;
                            showLoadingStateLoading();
                            clearBoard();
                            currentIndex = 0;
                            totalScore = 0;
                            loadLevel(gameJson, currentIndex);
                            requestScoreUpdate();
                            dialog.dismiss();
                        }

                        @Override
                        public void onClose(View view,BaseDialog dialog)
                        {
                            levelDone = true;
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onVideoPlay(String videoUrl)
    {
        // Stops other sounds, then plays the clip from the current gameTask's local file and keeps
        // its player so level advance can wait for its end; an empty or null URL clears the
        // player.
        AudioHelper.stopAllSound();
        if (videoUrl != null && !"".equals(videoUrl))
            successPlayer = AudioHelper.playSound(gameTask.getLocalAudioUri(videoUrl));
        else
            successPlayer = null;
    }

    @Override
    public void onRetry()
    {
        // Retry runs the whole flow again from the network fetch.
        super.onRetry();
        loadGameTool();
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case LEVEL_PASSED:
                // The next level loads 2 seconds after the current clip ends, or 2 seconds from
                // now when no clip is set or it has already ended.
                if (successPlayer != null && successPlayer.isPlaying())
                {
                    successPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HandlerUtils.sendMessage(handler,LOAD_LEVEL);

                                }
                            }, 2000);
                        }
                    });
                }
                else
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HandlerUtils.sendMessage(handler,LOAD_LEVEL);
                        }
                    }, 2000);
                }
                break;
            // Only sent after a non-last level, so the incremented index always names an existing
            // level.
            case LOAD_LEVEL:
                showLoadingStateLoading();
                clearBoard();
                currentIndex++;
                loadLevel(gameJson, currentIndex);
                break;
        }
    }
}
