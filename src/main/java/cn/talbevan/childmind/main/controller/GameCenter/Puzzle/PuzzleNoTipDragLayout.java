/*
 * Lays out a picture and its puzzle pieces, and lets the player drag pieces onto slots over the
 * picture through a ViewDragHelper. bind supplies the picture, the game data and the piece list,
 * and must run before the first layout pass, because each onLayout re-places every piece from its
 * stored X/Y. On release, a piece snaps to a nearby slot or swaps places with another piece, and
 * the isRight and located flags of the pieces are recomputed. When every piece is right, a success
 * message goes through the handler and ends the game after a pause. When every piece is placed but
 * some are wrong, those pieces shake and the hosting activity is told.
 */
package cn.talbevan.childmind.main.controller.GameCenter.Puzzle;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.puzzle.GameItem;
import cn.talbevan.childmind.model.puzzle.PintuItem;
import cn.talbevan.utils.HandlerUtils;
import cn.talbevan.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BaseHandlerCallback so that messages sent through handler arrive in handleMessage
 * below.
 */
public class PuzzleNoTipDragLayout extends RelativeLayout implements BaseHandlerCallback {
    private Context context;
    PuzzleFragment fragment;
    private ImageView pictureView;
    /**
     * Holds each piece's model: its stored X/Y, which is where the piece returns to, plus its
     * size, image view and flags. bind replaces it with the caller's list itself, not a copy.
     */
    private List<PintuItem> pieces = new ArrayList<PintuItem>();
    private List<PintuItem> extraPieces = new ArrayList<PintuItem>();
    private ViewDragHelper dragHelper;
    private ViewDragHelper.Callback dragCallback;
    public Point screenSize;
    /**
     * Screen size used for every slot and start-position calculation. layoutPieces reloads both if
     * they are still zero.
     */
    private int screenWidth,screenHeight;
    int dragLeft;
    TranslateAnimation shakeAnimation;
    MisplacedListener listener;
    /**
     * Set while one release is handled, so that the fallback swap and the snap-back are skipped
     * once a move has been made. It is cleared again before that release ends.
     */
    boolean hasSwapped = false;
    /**
     * Guards the success message so that it is sent at most once per bind.
     */
    boolean solved = false;
    public interface MisplacedListener{
        void onMisplaced();
    }

    /**
     * Creates no drag helper, handler or shake animation. Those are set up only by the
     * two-argument constructor, which XML inflation uses.
     */
    public PuzzleNoTipDragLayout(Context context) {
        super(context);
        this.context = context;
    }

    public PuzzleNoTipDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new BaseHandler(this);
        this.context = context;
        dragCallback = new DragCallback();
        screenSize = new Point(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()));
        dragHelper = ViewDragHelper.create(PuzzleNoTipDragLayout.this,1.0f,dragCallback);
        screenWidth = ScreenUtils.getScreenWidth(BaseApplication.getInstance());
        screenHeight = ScreenUtils.getScreenHeight(BaseApplication.getInstance());

        createShakeAnimation();
    }
    GameItem gameItem;
    /**
     * Must be called before the first layout, since layoutPieces reads pictureView, gameItem and
     * the pieces. The fragment's activity must implement MisplacedListener, or the cast throws
     * ClassCastException. Resetting solved lets a new round report success again.
     */
    public void bind(PuzzleFragment fragment, ImageView pictureView, GameItem gameItem, List<PintuItem> pieces) {
        this.fragment = fragment;
        this.pictureView = pictureView;
        this.pieces = pieces;
        this.gameItem = gameItem;
        solved = false;
        listener = (MisplacedListener) fragment.getActivity();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The drag helper decides whether a touch starts a drag. Once it returns true, the rest of
        // the gesture goes to onTouchEvent.
        return  dragHelper.shouldInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming here, so the helper sees the moves
        // and the release.
        return true;
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after the RelativeLayout pass, so the positions set by layoutPieces replace
        // whatever the layout rules gave the children. Without it, any relayout would undo the
        // placement of the pieces.
        layoutPieces();
        Log.i("tag","onlayout=="+changed);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Centers the picture and places every piece at its current (or start) position.
    private void layoutPieces() {
        if (screenHeight == 0 && screenWidth == 0){
            screenHeight = ScreenUtils.getScreenHeight(BaseApplication.getInstance());
            screenWidth = ScreenUtils.getScreenWidth(BaseApplication.getInstance());
        }
        // Centers the picture on the screen. With a 1080-wide screen and an 800-wide picture, the
        // left edge is (1080-800)/2 = 140 and the right edge is 940.
        pictureView.layout((screenWidth-gameItem.main_img_width)/2,(screenHeight-gameItem.main_img_height)/2,(screenWidth-gameItem.main_img_width)/2+gameItem.main_img_width,(screenHeight-gameItem.main_img_height)/2+gameItem.main_img_height);
        for (int index = 0; index < pieces.size(); index++) {
            pieces.get(index).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A negative X or Y marks a piece that has not been placed yet, so it gets its start
            // position instead.
            if (pieces.get(index).getX() < 0 ) pieces.get(index).setX(pieces.get(index).getStartX(screenWidth,gameItem.main_img_width));
            if (pieces.get(index).getY() < 0 )pieces.get(index).setY(pieces.get(index).getStartY(screenHeight,gameItem.main_img_height));
            int dx = Math.abs((int)pieces.get(index).getX() - pieces.get(index).getLocate3X(screenWidth,gameItem.main_img_width));
            int dy = Math.abs((int)pieces.get(index).getY() - pieces.get(index).getLocate3Y(screenHeight,gameItem.main_img_height));
            // A piece is right when it is within 5 px, on both axes, of the slot given by its own
            // getLocate3X and getLocate3Y.
            if (dx < 5 && dy < 5) pieces.get(index).isRight = true;
            else pieces.get(index).isRight = false;
            pieces.get(index).imageView.layout((int)pieces.get(index).getX(),(int)pieces.get(index).getY(),
                    (int)pieces.get(index).getX()+pieces.get(index).getImage_width(),(int)pieces.get(index).getY()+pieces.get(index).getImage_height());
        }
        markLocatedPieces();
    }
    // A piece counts as located when it sits on any slot of the picture.
    public void markLocatedPieces(){
        for (int index = 0; index < pieces.size(); index++){
            for (int slotIndex = 0; slotIndex < pieces.size(); slotIndex++){
                int dx = Math.abs((int)pieces.get(index).getX() - pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width));
                int dy = Math.abs((int)pieces.get(index).getY() - pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height));
                if (dx < 5 && dy < 5) {
                    pieces.get(index).setLocated(true);
                }
            }
        }
    }
    /**
     * Answers the helper's questions: which views may move, how their positions are clamped and
     * what happens on release.
     */
    class DragCallback extends ViewDragHelper.Callback{
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Records every touched child, the picture included, before deciding. The picture is
            // the one child that cannot be dragged.
            draggedView = child;
            if (child!=pictureView)return true;
            return false;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            switch (state){
                case ViewDragHelper.STATE_DRAGGING:
                    Log.i("tag","STATE_DRAGGING");
                    for (int index = 0; index < pieces.size(); index++){
                        if (draggedView == pieces.get(index).imageView){
                            int dx = Math.abs(pieces.get(index).imageView.getLeft() - (int) pieces.get(index).getX());
                            int dy = Math.abs(pieces.get(index).imageView.getTop() - (int) pieces.get(index).getY());
                            // If the view still matches its stored position, the drag has only
                            // just begun, so the piece is re-added at that point rather than at
                            // some later point in the drag.
                            if (dx<5&&dy<5){
                                // Re-add the piece so it is drawn above the others while dragged.
                                removeView(pieces.get(index).imageView);
                                addView(pieces.get(index).imageView);
                            }
                        }
                        // Any shake still running is stopped on every piece when a new drag
                        // starts.
                        if (pieces.get(index).imageView.getAnimation()!=null&&pieces.get(index).imageView.getAnimation().hasStarted()){
                            pieces.get(index).imageView.clearAnimation();
                        }
                    }
                    break;
            }
            super.onViewDragStateChanged(state);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Keeps the last left edge reported for the dragged view.
            dragLeft = left;
        }
        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
        }
        // Snaps the released piece to a nearby slot, swapping it with a piece already there;
        // otherwise swaps with a nearby piece, or moves it back to where it was.
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            Log.i("tag","onViewReleased");
            // Only the piece whose view was released is handled. Its stored X/Y still hold where
            // it was before the drag, and that is where a displaced piece is sent.
            for (int index = 0; index < pieces.size(); index++) {
                if (pieces.get(index).imageView == releasedChild) {
                    for (int slotIndex = 0; slotIndex < pieces.size(); slotIndex++) {
                        int dx = Math.abs(pieces.get(index).imageView.getLeft() - pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width));
                        int dy = Math.abs(pieces.get(index).imageView.getTop() - pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height));
                        // A slot catches the piece when the piece's top-left corner is less than
                        // 150 px from the slot on both axes. For example, a left of 300 against a
                        // slot at 400 gives 100, so the piece snaps.
                        if (dx < 150 && dy < 150) {
                            for (int occupantIndex = 0; occupantIndex < pieces.size(); occupantIndex++){
                                // Any located piece already sitting within 5 px of this slot is
                                // pushed to the released piece's old position and takes over the
                                // released piece's located flag.
                                if (pieces.get(occupantIndex).isLocated){
                                    int dx2 = Math.abs(pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width) - (int)pieces.get(occupantIndex).getX());
                                    int dy2 = Math.abs(pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height) - (int)pieces.get(occupantIndex).getY());
                                    if (dx2 < 5 && dy2 < 5) {
                                        if (pieces.get(index).isLocated){
                                            pieces.get(occupantIndex).setLocated(true);
                                        }else pieces.get(occupantIndex).setLocated(false);
                                        float x1 = pieces.get(index).getX();
                                        float y1 = pieces.get(index).getY();
                                        pieces.get(occupantIndex).getX();
                                        pieces.get(occupantIndex).getY();
                                        pieces.get(occupantIndex).setX(x1);
                                        pieces.get(occupantIndex).setY(y1);
                                        pieces.get(occupantIndex).imageView.layout((int) x1, (int) y1, (int) x1 + pieces.get(occupantIndex).getImage_width(), pieces.get(occupantIndex).getImage_height() + (int) y1);
                                        // The displaced piece may have landed on its own slot, so
                                        // its isRight is recomputed at its new place.
                                        int dx3 = Math.abs((int)pieces.get(occupantIndex).getX() - pieces.get(occupantIndex).getLocate3X(screenWidth,gameItem.main_img_width));
                                        int dy3 = Math.abs((int)pieces.get(occupantIndex).getY() - pieces.get(occupantIndex).getLocate3Y(screenHeight,gameItem.main_img_height));
                                        if (dx3 < 5 && dy3 < 5) pieces.get(occupantIndex).isRight = true;
                                        else pieces.get(occupantIndex).isRight = false;
                                    }
                                }
                            }
                            // The released piece takes the slot's coordinates and becomes located.
                            // It is right only when that slot is its own.
                            pieces.get(index).setX(pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width));
                            pieces.get(index).setY(pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height));
                            pieces.get(index).setLocated(true);
                            int dx2 = Math.abs((int)pieces.get(index).getX() - pieces.get(index).getLocate3X(screenWidth,gameItem.main_img_width));
                            int dy2 = Math.abs((int)pieces.get(index).getY() - pieces.get(index).getLocate3Y(screenHeight,gameItem.main_img_height));
                            pieces.get(index).imageView.layout(pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width),
                                    pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height),
                                    pieces.get(slotIndex).getLocate3X(screenWidth,gameItem.main_img_width) + pieces.get(index).getImage_width(),
                                    pieces.get(slotIndex).getLocate3Y(screenHeight,gameItem.main_img_height) + pieces.get(index).getImage_height());
                            if (dx2 < 5 && dy2 < 5) pieces.get(index).isRight = true;
                            else pieces.get(index).isRight = false;
                            hasSwapped = true;
                        }
                    }
                    // No slot was near, so the code tries to swap with a piece whose stored
                    // position is within 150 px of the drop point.
                    if (!hasSwapped) {
                        for (int otherIndex = 0; otherIndex < pieces.size(); otherIndex++) {
                            int dx = Math.abs(pieces.get(index).imageView.getLeft() - (int) pieces.get(otherIndex).getX());
                            int dy = Math.abs(pieces.get(index).imageView.getTop() - (int) pieces.get(otherIndex).getY());
                            if (dx < 150 && dy < 150) {
                                float x1 = pieces.get(index).getX();
                                float y1 = pieces.get(index).getY();
                                float x2 = pieces.get(otherIndex).getX();
                                float y2 = pieces.get(otherIndex).getY();
                                // Only a piece that currently sits on a slot swaps. It leaves that
                                // slot to the other piece and takes the other piece's place, so
                                // their located flags trade as well.
                                if (pieces.get(index).isLocated){
                                    // The views are laid out from the stored positions before
                                    // those positions are swapped below, so each view moves to the
                                    // other's old place.
                                    pieces.get(index).imageView.layout((int) pieces.get(otherIndex).getX(), (int) pieces.get(otherIndex).getY(), (int) pieces.get(otherIndex).getX() + pieces.get(index).getImage_width(), (int) pieces.get(otherIndex).getY() + pieces.get(index).getImage_height());
                                    pieces.get(index).setLocated(false);
                                    pieces.get(otherIndex).setLocated(true);
                                    pieces.get(otherIndex).imageView.layout((int) pieces.get(index).getX(), (int) pieces.get(index).getY(), (int) pieces.get(index).getX() + pieces.get(otherIndex).getImage_width(), (int) pieces.get(index).getY() + pieces.get(otherIndex).getImage_height());
                                    pieces.get(index).setX(x2);
                                    pieces.get(index).setY(y2);
                                    pieces.get(otherIndex).setX(x1);
                                    pieces.get(otherIndex).setY(y1);
                                    int dx3 = Math.abs((int)pieces.get(index).getX() - pieces.get(index).getLocate3X(screenWidth,gameItem.main_img_width));
                                    int dy3 = Math.abs((int)pieces.get(index).getY() - pieces.get(index).getLocate3Y(screenHeight,gameItem.main_img_height));
                                    pieces.get(index).isRight = dx3 < 5 && dy3 < 5;
                                    int dx2 = Math.abs((int)pieces.get(otherIndex).getX() - pieces.get(otherIndex).getLocate3X(screenWidth,gameItem.main_img_width));
                                    int dy2 = Math.abs((int)pieces.get(otherIndex).getY() - pieces.get(otherIndex).getLocate3Y(screenHeight,gameItem.main_img_height));
                                    if (dx2 < 5 && dy2 < 5) pieces.get(otherIndex).isRight = true;
                                    else pieces.get(otherIndex).isRight = false;
                                    hasSwapped = true;
                                }
                            }
                        }
                    }
                    // With no snap and no swap, the piece jumps back to its stored position, which
                    // undoes the drag.
                    if (!hasSwapped) pieces.get(index).imageView.layout((int) pieces.get(index).getX(), (int) pieces.get(index).getY(), (int) pieces.get(index).getX() + pieces.get(index).getImage_width(), (int) pieces.get(index).getY() + pieces.get(index).getImage_height());
                    hasSwapped = false;
                }
            }
            int counter = 0;
            int correctCounter = 0;
            int moveCounter = 0;
            // Counted after the move. With an empty list both counts are 0, so the success branch
            // is taken.
            for (int index = 0; index < pieces.size(); index++) if(pieces.get(index).isRight) correctCounter++;
            for (int index = 0; index < pieces.size(); index++) if(pieces.get(index).isLocated()) counter++;
            if (correctCounter == pieces.size()) {
                // Success goes through the handler, so game over runs from the message loop and
                // not inside the touch callback. It is sent once; later releases send nothing.
                if (!solved) HandlerUtils.sendMessage(handler,SUCCESS);
                solved = true;
            }else if (counter == pieces.size()){
                // All slots are filled but some pieces are wrong: shake those.
                moveCounter = 0;
                for (int index = 0; index < pieces.size(); index++) {
                    // Only placed pieces that are not right shake. Since every piece is located
                    // here, these are exactly the wrongly placed ones.
                    if (!pieces.get(index).isRight&&pieces.get(index).isLocated()) {
                        if (pieces.get(index).imageView.getAnimation()!=null&&pieces.get(index).imageView.getAnimation().hasStarted()){
                            pieces.get(index).imageView.clearAnimation();
                        }
                        // All shaken pieces share one animation, and any running copy is cleared
                        // first so it starts over on this view.
                        pieces.get(index).imageView.startAnimation(shakeAnimation);
                        moveCounter++;
                    }
                }
            }
            // The listener is told once for each release that shook at least one piece.
            if (moveCounter > 0) listener.onMisplaced();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // No clamping is applied, so a piece may be dragged anywhere, even past the edges of
            // the layout.
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return top;
        }
    }
    /**
     * Set by tryCaptureView. onViewDragStateChanged uses it to find which piece to bring to the
     * front.
     */
    public View draggedView;
    public void createShakeAnimation(){
        // Moves the view between 10 px right and 10 px left in 50 ms per pass. With 3 repeats in
        // reverse mode this makes 4 passes, 200 ms in all.
        shakeAnimation = new TranslateAnimation(10, -10,  0, 0);
        shakeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        shakeAnimation.setDuration(50);
        shakeAnimation.setRepeatCount(3);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    /**
     * Created only in the two-argument constructor. It carries SUCCESS and GAME_OVER back to
     * handleMessage.
     */
    public BaseHandler handler;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case SUCCESS:
                // Game over follows the solve by 500 ms, sent as a second message through the same
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HandlerUtils.sendMessage(handler,GAME_OVER);
                    }
                },500);
                break;
            case GAME_OVER:
                // The player may have left during the pause.
                if (fragment.isAdded()) fragment.onGameOver();
                break;
        }
    }
    /**
     * These message codes only need to differ from each other. handleMessage ignores any other
     * code.
     */
    private static final int SUCCESS = 20170717;
    private static final int GAME_OVER = 20170726;
}
