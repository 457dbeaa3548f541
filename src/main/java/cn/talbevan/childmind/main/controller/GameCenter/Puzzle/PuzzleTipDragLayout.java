/*
 * Runs a drag-and-drop picture puzzle inside a RelativeLayout: a background image, a row of
 * shrunken piece views, and per-piece overlay images that appear once pieces are placed. bind must
 * supply the fragment, background, game data and piece list before the first layout pass, because
 * layoutAll positions every child from them on each pass. Touches go to a GestureDetectorCompat
 * and a ViewDragHelper. The drag callback enlarges and highlights the captured piece. On release
 * it returns the piece to its row slot, snaps it onto its target within 150 pixels, or leaves it
 * where dropped and closes the gap in the row. Snapped pieces move from pieces to placedPieces and
 * trigger the host's video. When no targetable piece remains, the handler shows every overlay,
 * waits half a second, then finishes the puzzle after the activity's media player is done.
 */
package cn.talbevan.childmind.main.controller.GameCenter.Puzzle;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.talbevan.childmind.base.controller.BaseApplication;
import cn.talbevan.childmind.main.controller.GameCenter.GameDetailActivity;
import cn.talbevan.childmind.main.controller.puzzleGame.PuzzleActivity;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.puzzle.GameItem;
import cn.talbevan.childmind.model.puzzle.PintuItem;
import cn.talbevan.utils.HandlerUtils;
import cn.talbevan.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BaseHandlerCallback so that messages posted to its own handler arrive in
 * handleMessage below.
 */
public class PuzzleTipDragLayout extends RelativeLayout implements BaseHandlerCallback {
	
	/**
	 * Pieces not yet snapped to their targets. List order is left-to-right order in the row, and
	 * each piece's mLeft/mTop hold its current row slot.
	 */
	private List<PintuItem> pieces = new ArrayList<>();
	/**
	 * Pieces snapped onto their targets. A piece enters here at the moment it is removed from
	 * pieces, so the two lists never share a piece through this class.
	 */
	private List<PintuItem> placedPieces = new ArrayList<>();
	private ImageView backgroundView;
	/**
	 * Set in tryCaptureView before any checks, so it also holds views whose capture was refused.
	 */
	public View draggedView;
	int lastX;
	/**
	 * Set true on touch down and when a drag starts. layoutAll lays out and hides the unplaced
	 * overlays only while it is false.
	 */
	public boolean isDragging = false;
	PuzzleFragment fragment;
	GameItem gameItem;
	ViewDragHelper.Callback dragCallback;
	PuzzleHost hostCallback;
	public Point screenSize;
	/**
	 * Taken from the application context and used both for target coordinates (getLocate2X/Y) and
	 * for centring the background.
	 */
	private int screenWidth;
	private int screenHeight;
	public BaseHandler handler;
	private Context context;
	private ViewDragHelper dragHelper;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Stores only the context. The handler, drag helper and gesture detector are created only by
	 * the two-argument constructor, which is the one used when the view is inflated from XML.
	 */
	public PuzzleTipDragLayout(Context context) {
		super(context);
		this.context = context;
	}
	public PuzzleTipDragLayout(final Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
		handler = new BaseHandler(this);
		dragCallback = new DragCallback();
		screenSize = new Point(ScreenUtils.getScreenWidth(getContext()),ScreenUtils.getScreenHeight(getContext()));
		// Sensitivity 1.0f keeps ViewDragHelper's default touch-slop threshold for starting a
		// drag.
		dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
		gestureDetector = new GestureDetectorCompat(context,new GestureListener());
		screenWidth = ScreenUtils.getScreenWidth(BaseApplication.getInstance());
		screenHeight = ScreenUtils.getScreenHeight(BaseApplication.getInstance());
	}
	/**
	 * Must run before the first layout pass. The list is stored by reference, so removals on
	 * placement also show in the caller's list. The fragment's activity must implement PuzzleHost
	 * or the cast throws ClassCastException.
	 */
	public void bind(PuzzleFragment fragment, ImageView backgroundImg, GameItem gameInfo, List<PintuItem> pieces){
		this.fragment = fragment;
		backgroundView = backgroundImg;
		this.pieces = pieces;
		this.gameItem = gameInfo;
		hostCallback = (PuzzleHost) fragment.getActivity();
	}
	/**
	 * playVideo receives the placed piece's video field at the moment the piece snaps onto its
	 * target.
	 */
	public interface PuzzleHost{
		void playVideo(String path);
	}
	
	 /** 
     * 视图拖拽回调类 
     *  
     */  
    class DragCallback extends ViewDragHelper.Callback {  
        /** 
         * 拖放状态改变时调用
         * 
         * state:状态值，有 STATE_IDLE  拖放闲置状态，未进行拖放操作；STATE_DRAGGING  正在被拖动状态
         * ；STATE_SETTLING  view因惯性移动而正在“稳定”  
         */  
        @Override  
        public void onViewDragStateChanged(int state) {  
            switch (state) {  
            case ViewDragHelper.STATE_DRAGGING:  
            	isDragging = true;
            	// Highlights only the captured piece, and only if its posx is non-negative. A
            	// negative posx marks a piece with no target, which is always sent back to its
            	// slot on release.
            	for (int i = 0; i < pieces.size(); i++) {
					if(draggedView != null && draggedView == pieces.get(i).imageView && pieces.get(i).getPosx() >= 0){
						pieces.get(i).setLighten(true);
					}else{
						pieces.get(i).setLighten(false);
					}
				}
            	break;  
            case ViewDragHelper.STATE_IDLE:  
            default:  
            	break;
            }  

            super.onViewDragStateChanged(state);  
        }  

        /** 
         * 当被拖动的位置改变的时候回调 
         *  
         * changedView:位置改变的view,也就是被拖動的view
         * 
         * left:当左侧位置改变后view 的left
         * top: 当顶部位置改变后view 的top
         * 
         * dx、dy:view水平和垂直位置的变化量
         * 
         */  
        @Override  
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {  
            super.onViewPositionChanged(changedView, left, top, dx, dy);   

			// On each move the dragged targetable piece is enlarged once and highlighted, and
			// every other piece is forced back to scale 1, unscaled and unhighlighted.
			for (int i = 0; i < pieces.size(); i++) {
				if(draggedView !=null && draggedView == pieces.get(i).imageView && pieces.get(i).getPosx() >= 0){
					//改变图片大小
					if(!pieces.get(i).isScaled() && !PuzzleActivity.disableScale){
						// Enlarges only after the piece's top has moved above the bar band.
						// Example: screenHeight 1080 and puzzleBarHeight 200 give a limit of 880,
						// so top 850 triggers scaling and top 900 does not.
						if(top < screenHeight - PuzzleActivity.puzzleBarHeight){
							
							int beforeHeight = draggedView.getHeight();
							int beforeWidth = draggedView.getWidth();
							
							// The stored factors restore full image size. Example: an image of
							// 300x240 with boundy 140 gets matrix 175x140, so both scales are
							// about 1.714.
							draggedView.setScaleX(pieces.get(i).getScaleX());
							draggedView.setScaleY(pieces.get(i).getScaleY());
							
							int afterHeight = draggedView.getHeight();
							int afterWidth = draggedView.getWidth();
							// setScaleX/Y do not change getWidth/getHeight, so both differences
							// are zero and the pivot is the top-left corner: the piece grows right
							// and down from that corner.
							draggedView.setPivotX(afterHeight - beforeHeight);
							draggedView.setPivotY(afterWidth - beforeWidth);
						
							// Marks the piece so later move events do not reapply the scale. Any
							// non-dragged pass below resets this flag.
							pieces.get(i).setScaled(true);
						}
					}
					//高亮
					pieces.get(i).setLighten(true);
				}else {
					//改回正常大小
					pieces.get(i).imageView.setScaleX(1f);
					pieces.get(i).imageView.setScaleY(1f);
					pieces.get(i).setScaled(false);
					pieces.get(i).setLighten(false);
				}
			}
			lastX = left;
            
        }  

        /** 
         * 当前子view被捕获并拖动的时候回调 
         *  
         * capturedChild:当前子view 
         *  
         * activePointerId:捕获该view的触摸点id
         * 
         */  
        @Override  
        public void onViewCaptured(View capturedChild, int activePointerId) {  
            super.onViewCaptured(capturedChild, activePointerId);   
        }  

        /** 
         * 子view被释放时回调 
         */  
        @Override  
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
			super.onViewReleased(releasedChild, xvel, yvel);
			// First pass: every unhighlighted piece still within 150 pixels of its slot on both
			// axes is laid out exactly back in that slot.
			for (int i = 0; i < pieces.size(); i++) {
				//将未移动拼图复位
				int slotDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getmLeft());
				int slotDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getmTop());
				if(slotDx < 150 && slotDy < 150){
					if(!pieces.get(i).isLighten()){
						pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
						pieces.get(i).setScaled(false);
					}
				}
			}
			
			// Stays -1 unless the released piece snaps onto its target. It then holds the removed
			// index so the following pieces are re-chained from there.
			int index = -1;
			for (int i = 0; i < pieces.size(); i++) {
				int slotDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getmLeft());
				int slotDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getmTop());
				if (releasedChild == pieces.get(i).imageView) {
					int targetDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getLocate2X(screenWidth, gameItem.main_img_width));
					int targetDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getLocate2Y(screenHeight, gameItem.main_img_height));
					//拼图未定位时
					if(pieces.get(i).getPosx() < 0){
						pieces.get(i).imageView.setScaleX(1f);
						pieces.get(i).imageView.setScaleY(1f);
						pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
						pieces.get(i).setScaled(false);
						return;
					}else {
						if(slotDx < 150 && slotDy < 150){
							//放回原位
							if(pieces.get(i).isLighten()){
								pieces.get(i).imageView.setScaleX(1f);
								pieces.get(i).imageView.setScaleY(1f);
								pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
								pieces.get(i).setScaled(false);
							}
							// Returning skips both recordPositions and closeGap for this
							// release.
							return;
						}else if(targetDx < 150 && targetDy < 150){
						//拼图定位
							pieces.get(i).imageView.setScaleX(1f);
							pieces.get(i).imageView.setScaleY(1f);
							pieces.get(i).imageView.layout(pieces.get(i).getLocate2X(screenWidth, gameItem.main_img_width), pieces.get(i).getLocate2Y(screenHeight, gameItem.main_img_height), pieces.get(i).getLocate2X(screenWidth, gameItem.main_img_width) + pieces.get(i).getImage_width(), pieces.get(i).getLocate2Y(screenHeight, gameItem.main_img_height) + pieces.get(i).getImage_height());
							//拼图视频
							hostCallback.playVideo(pieces.get(i).video);
							//标识拼图已定位
							pieces.get(i).setLocated(true);
							//加入已完成图片List
							placedPieces.add(pieces.get(i));
							// After the removal, i-- makes the next iteration revisit this index,
							// which now holds the piece that followed. That piece then falls into
							// the re-chaining branch below.
							pieces.remove(i);
							//记录移除位置，并让循环在同一位置继续
							index = i;
							i--;
							//重新排列
							relayoutPieces(pieces);
							// The puzzle is complete when no pieces remain, or when every
							// remaining piece has a negative posx. Example: two left over, both
							// with posx -1, give count 0. Either way, the message code matches
							// handleMessage's all-placed case.
							if(pieces.size() == 0){
								HandlerUtils.sendMessage(handler, 20170700);
							}else {
								if(pieces != null && pieces.size() > 0){
									int count = 0;
									for (int j = 0; j < pieces.size(); j++) {
										if(pieces.get(j).getPosx() >= 0){
											count++;
										}
									}
									if(count == 0){
										HandlerUtils.sendMessage(handler, 20170700);
									}
								}
							}
						}else {
							//往回挪动
							pieces.get(i).imageView.setScaleX(1f);
							pieces.get(i).imageView.setScaleY(1f);
							pieces.get(i).imageView.layout(pieces.get(i).imageView.getLeft(), pieces.get(i).imageView.getTop(), pieces.get(i).imageView.getLeft() + pieces.get(i).getImage_width(), pieces.get(i).imageView.getTop() + pieces.get(i).getImage_height());
						}
					}
				} else if (index != -1 && i >= index) {
					// When the removed piece was first, the new first piece keeps the position
					// relayoutPieces just gave it, and that position is recorded as its slot.
					if (index == 0 && i == index) {
						pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
						pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
					}
					if(i > 0){
						// Each later piece is placed right after its predecessor's slot plus the
						// predecessor's lineSpacing, then its new position is saved as its slot.
						pieces.get(i).imageView.layout(pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing(), pieces.get(i).mTop, pieces.get(i- 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
						pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
						pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
					}
				}
			}
			// Saves every remaining piece's current position as its slot, ready for the next
			// release.
			if (index != -1) {
				//为下次拼图归位保存拼图的起始位置信息
				recordPositions();
			}		
			
			// Reached only when a targetable piece was dropped away from both its slot and its
			// target, or when the released view is not in pieces.
			if(index == -1){
				//拖拽其他view归位
				closeGap(releasedChild);
			}
		}

        /** 
         * 水平方向view移动时回调 
         *  
         * child:移动的子view 
         *  
         * left:view 的左侧坐标 
         *  
         * dx:水平方向view的位移量 
         */  
        @Override  
        public int clampViewPositionHorizontal(View child, int left, int dx) {  
            // No clamping: the piece follows the finger freely, even past the layout's edges.
            return left;
        }  

        /** 
         * 垂直方向view移动时回调 
         *  
         * child:移动的子view 
         *  
         * top:view 的顶部坐标  
         *  
         * dy:垂直方向view的位移量 
         */  
        @Override  
        public int clampViewPositionVertical(View child, int top, int dy) {  
            return top;
        }
        
        /**
         * 是否允许拖动， 
         *   
         */  
        @Override
        public boolean tryCaptureView(View child, int pointerId) {  
			draggedView = child;
			// The background and the overlay of any unplaced piece are never draggable.
			if (child == backgroundView) {
				return false;
			}
		for (int i = 0; i < pieces.size(); i++) {
			//拼图定位后不可移动
			if (child == pieces.get(i).succImg) {
				return false;
			}
		}
		// Placed pieces, and their overlays, are locked in place.
		for (int i = 0; i < placedPieces.size(); i++) {
			//已完成拼图不可移动
			if (placedPieces.get(i).isLocated && (child == placedPieces.get(i).imageView
					|| child == placedPieces.get(i).succImg)) {
				return false;
            }
			}
			return true;
		}  
    }  

    /** 
     * 手势点击监听 
     *  
     * 
     */  
    class GestureListener extends GestureDetector.SimpleOnGestureListener {  
        @Override  
        public boolean onDown(MotionEvent e) {  
			// Runs for each new touch, before the drag helper sees the event.
			isDragging = true;
			lastX = (int) e.getX();
			for (int i = 0; i < pieces.size(); i++) {
				// A piece still highlighted from an earlier drop is centred on a touch above the
				// bar at full size and unhighlighted. Example: a 300x240 image touched at
				// (500,400) is laid out at (350,280)-(650,520).
				if(pieces.get(i).isLighten() && ((int)e.getY() < screenHeight - PuzzleActivity.puzzleBarHeight)){
					pieces.get(i).imageView.setScaleX(1f);
					pieces.get(i).imageView.setScaleY(1f);
					pieces.get(i).setLighten(false);
					pieces.get(i).imageView.layout((int)e.getX()
							- pieces.get(i).getImage_width() / 2, (int)e.getY()
							- pieces.get(i).getImage_height() / 2, (int)e.getX()
							+ pieces.get(i).getImage_width() / 2, (int)e.getY()
							+ pieces.get(i).getImage_height() / 2);
				}
			}
            // Returning true on down lets the detector keep receiving the rest of the gesture.
            return true;
        }  

        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
                float velocityY) {  
            // Flings are consumed without effect, so a fast swipe does not trigger any other
            // handling by the detector.
            return true;
        }  
    }  

    /** 
     * 由ViewDragHelper判断是否拦截触摸事件 
     */  
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        // The drag helper decides, from the touch slop and tryCaptureView, when to take events
        // away from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }  

    /** 
     * 触摸事件交给手势检测和ViewDragHelper处理 
     */  
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // The gesture detector sees each event first, so onDown's repositioning is in place before
        // the drag helper handles the same event.
        gestureDetector.onTouchEvent(event);  

        dragHelper.processTouchEvent(event);
        // Always consumes the event so this layout keeps receiving the whole touch stream.
        return true;
    }  

    /**
     * 修改子视图的布局
     */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Runs on every layout pass, after the default RelativeLayout pass, and replaces positions
		// set by hand. A piece left lying in the open is put back in its computed row slot on the
		// next pass.
		layoutAll();
		Log.i("tag", "onlayout==" + changed);

	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/**
	 * 排列拼图
	 */
	private void layoutAll() {
		// Row thumbnails are 70% of the bar height tall. Example: a bar of 200 gives a height of
		// 140.
		float boundy = PuzzleActivity.puzzleBarHeight * 0.7f;
		// Falls back to reading the screen size again when neither dimension was set at
		// construction.
		if (screenHeight == 0 && screenWidth ==0) {
			screenHeight = ScreenUtils.getScreenHeight(BaseApplication.getInstance());
			screenWidth = ScreenUtils.getScreenWidth(BaseApplication.getInstance());
		}
		// Vertical mode centres the background horizontally at the top. Example: screenWidth 1080
		// and main_img_width 900 give the span 90 to 990.
		if (GameItem.isVetical) {
			//竖屏适应的布局
			backgroundView.layout((screenWidth - gameItem.main_img_width)/2, 0, (screenWidth - gameItem.main_img_width)/2 + gameItem.main_img_width, gameItem.main_img_height);
		}else{
			//横屏适应的布局
			backgroundView.layout(0, (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2, backgroundView.getWidth(), (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2 + backgroundView.getHeight());
		}
		if (!isDragging) {
			//未完成拼图先隐藏
			for (int i = 0; i < pieces.size(); i++) {
				if (GameItem.isVetical) {
					//竖屏适应的布局
					pieces.get(i).succImg.layout((screenWidth - gameItem.main_img_width)/2, 0, (screenWidth - gameItem.main_img_width)/2 + gameItem.main_img_width, gameItem.main_img_height);
				} else {
					//横屏适应的布局
					pieces.get(i).succImg.layout(0, (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2, backgroundView.getWidth(), (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2 + backgroundView.getHeight());
				}
				pieces.get(i).succImg.setVisibility(INVISIBLE);
			}
		}
		//重排未定位完成拼图
		for (int i = 0; i < pieces.size(); i++) {
			// The width keeps the aspect ratio at the fixed height. Example: 300x240 with boundy
			// 140 gives 0.583 times 300 = 175.
			float scaleX = boundy / pieces.get(i).getImage_height();
			float mw = (int) (scaleX * (float)pieces.get(i).getImage_width());
			pieces.get(i).setMatrixH((int) boundy);
			pieces.get(i).setMatrixW((int)mw);
			pieces.get(i).setScaleX((float)pieces.get(i).getImage_width() / (float)pieces.get(i).getMatrixW());
			pieces.get(i).setScaleY((float)pieces.get(i).getImage_height() / (float)pieces.get(i).getMatrixH());
			
			// The first piece starts at its own lineSpacing. Each later one starts after the
			// previous piece's right edge plus the previous piece's lineSpacing.
			if(i == 0){
				pieces.get(i).setmLeft(pieces.get(i).getLineSpacing());
			}else{
				pieces.get(i).setmLeft(pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing());
			}
			pieces.get(i).x = pieces.get(i).mLeft;
			pieces.get(i).y = pieces.get(i).mTop;
			
			pieces.get(i).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// mTop is not computed here. The stored value from the last layout or recordPositions
			// is used.
			pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
		}
		//已定位完成拼图移回
		for (int i = 0; i < placedPieces.size(); i++) {
			if (GameItem.isVetical) {
				//竖屏适应的布局
				placedPieces.get(i).succImg.layout((screenWidth - gameItem.main_img_width)/2, 0, (screenWidth - gameItem.main_img_width)/2 + gameItem.main_img_width, gameItem.main_img_height);
			} else {
				//横屏适应的布局
				placedPieces.get(i).succImg.layout(0, (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2, backgroundView.getWidth(), (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2 + backgroundView.getHeight());
			}
			placedPieces.get(i).succImg.setVisibility(VISIBLE);
			placedPieces.get(i).imageView.layout(placedPieces.get(i).getLocate2X(screenWidth, gameItem.main_img_width), placedPieces.get(i).getLocate2Y(screenHeight, gameItem.main_img_height), placedPieces.get(i).getLocate2X(screenWidth, gameItem.main_img_width) + placedPieces.get(i).getImage_width(), placedPieces.get(i).getLocate2Y(screenHeight, gameItem.main_img_height) + placedPieces.get(i).getImage_height());
		}
	}
	
	/**
	 * 为下次拼图归位保存拼图的起始位置信息
	 */
	public void recordPositions(){
		for (int i = 0; i < pieces.size(); i++) {
			pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
			pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
		}
	}
	
	/**
	 * 拖拽其他未拖拽view
	 * @param releasedChild 释放的拼图view
	 */
	public void closeGap(View releasedChild) {
		// Uses the slots recorded before this release. The released piece keeps its old mLeft and
		// is skipped, and every other piece gets a fresh slot.
		int index = -1;
		for (int i = 0; i < pieces.size(); i++) {
			if (pieces.get(i).imageView == releasedChild) {
				index = i;
			}else {
				if (index != -1 && i > index) {
					// The first piece after the released one takes the released piece's place. If
					// the released piece was first, that place is its mLeft; otherwise it comes
					// after piece i-2. Example: slots 10, 195 and 380 with width 175 and spacing
					// 10; releasing the middle piece moves the last one to 195.
					if (i == index + 1) {
						if(index == 0){
							pieces.get(i).imageView.layout(pieces.get(i - 1).mLeft , pieces.get(i).mTop , pieces.get(i - 1).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
						}else{
							pieces.get(i).imageView.layout(pieces.get(i - 2).mLeft + pieces.get(i - 2).getMatrixW() + pieces.get(i - 2).getLineSpacing(), pieces.get(i).mTop, pieces.get(i - 2).mLeft + pieces.get(i - 2).getMatrixW() + pieces.get(i - 2).getLineSpacing() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
						}
					} else{
						// Later pieces chain off their predecessor, whose mLeft was already
						// updated earlier in this loop.
						pieces.get(i).imageView.layout(pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing(), pieces.get(i).mTop, pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
					}
				} else if(i == 0) {
					pieces.get(i).imageView.layout(pieces.get(i).mLeft , pieces.get(i).mTop , pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
				} else{
					pieces.get(i).imageView.layout(pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing(), pieces.get(i).mTop, pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i - 1).getLineSpacing() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
				}
				pieces.get(i).setScaled(false);
				pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
				pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
			}
		}
		
	}
	
	/**
	 * 拖拽其他view归位
	 * @param pieces 待归位的未移动拼图List
	 */
	public void relayoutPieces(List<PintuItem> pieces) {
		// The parameter shadows the field; here it is called with the field itself, so the same
		// list is re-chained.
		for (int i = 0; i < pieces.size(); i++) {
			if (i == 0) {
				pieces.get(i).setmLeft(pieces.get(i).getLineSpacing());
			}else {
				// Unlike layoutAll, the gap after the previous piece uses the current piece's
				// lineSpacing.
				pieces.get(i).setmLeft(pieces.get(i - 1).mLeft + pieces.get(i - 1).getMatrixW() + pieces.get(i).getLineSpacing());
			}
			// Removing and re-adding moves each view to the end of the child list, so it draws
			// above earlier children. addView also requests a fresh layout, so layoutAll runs
			// again.
			removeView(pieces.get(i).imageView); 
			pieces.get(i).setScaled(false);
			pieces.get(i).imageView.layout(pieces.get(i).mLeft , pieces.get(i).mTop , pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
			addView(pieces.get(i).imageView); 
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		 switch (msg.what) {
		//全部拼图已定位
		case 20170700:
			for (int i = 0; i < placedPieces.size(); i++) {
				if (GameItem.isVetical) {
					//竖屏适应的布局
					placedPieces.get(i).succImg.layout((screenWidth - gameItem.main_img_width)/2, 0, (screenWidth - gameItem.main_img_width)/2 + gameItem.main_img_width, gameItem.main_img_height);
				} else {
					//横屏适应的布局
					placedPieces.get(i).succImg.layout(0, (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2, backgroundView.getWidth(), (screenHeight - PuzzleActivity.puzzleBarHeight - backgroundView.getHeight()) / 2 + backgroundView.getHeight());
				}
				placedPieces.get(i).succImg.setVisibility(VISIBLE);
			} 
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					HandlerUtils.sendMessage(handler, 20170725);
				}
			}, 500);
			break;
		//等待播放结束后完成游戏
		case 20170725:
			// If the activity has a player, the puzzle finishes when playback completes or fails.
			// Otherwise it finishes at once. Nothing runs if the player left during the pause.
			if (!fragment.isAdded()) break;
			// The fragment's activity must be a GameDetailActivity, otherwise the cast throws
			// ClassCastException.
			if(((GameDetailActivity)fragment.getActivity()).mediaPlayer != null){
				((GameDetailActivity)fragment.getActivity()).mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// finishPuzzle runs once playback ends. If playback has already finished,
						// the new listener is not called for it.
						fragment.finishPuzzle();
					}
				});
				((GameDetailActivity)fragment.getActivity()).mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						fragment.finishPuzzle();
						// Handled, so the player does not also call the completion listener.
						return true;
					}
				});
			}else {
				// No player exists, so the puzzle finishes at once after the 500 ms pause.
				fragment.finishPuzzle();
			}
			break;
		default:
			break;
		} 
    }
}
