/*
 * Runs a drag-and-drop puzzle board. Pieces from a GameItem sit in a column of shrunken
 * thumbnails, or at full size when PuzzleActivity.placeInRow is set, and a ViewDragHelper moves
 * them. Releasing a piece within 150 px of its target over the centered main image locks it there.
 * It also moves the piece from pieces to lockedPieces, asks the host to play its video and plays a
 * star or explosion overlay. The host is told of completion when no lockable piece remains. Each
 * piece's slot lives in its mLeft/mTop. initViews must run first, since every layout pass calls
 * layoutPieces.
 */
package cn.talbevan.childmind.main.controller.puzzleGame;

import android.content.Context;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.puzzle.GameItem;
import cn.talbevan.childmind.model.puzzle.PintuItem;
import cn.talbevan.utils.MyAnimationDrawable;
import cn.talbevan.utils.explosion.ExplosionField;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BaseHandlerCallback so the message codes posted through handler when an overlay
 * animation ends arrive in handleMessage.
 */
public class DragLayout extends RelativeLayout implements BaseHandlerCallback{

	/**
	 * Last child offered to tryCaptureView, recorded even when capture is refused; the move and
	 * drag-state callbacks compare it with each piece's view to find the piece being dragged.
	 */
	private View capturedView;
	private ViewDragHelper dragHelper;
	private GestureDetectorCompat gestureDetector;
	private ProgressBar progressBar;
	private TextView countText;
	/**
	 * 其实是一个私有的内部类实例
	 */
	private ViewDragHelper.Callback dragCallback;
	private Context hostContext;//宿主
	public GameItem gameItem;
	/**
	 * Pieces not yet locked, in column order; initViews makes this the gameItem.tool_items list
	 * itself, so removing a locked piece here also shrinks that list.
	 */
	private List<PintuItem> pieces = new ArrayList<PintuItem>();
	/**
	 * Pieces snapped to their target; tryCaptureView refuses them and layoutPieces puts them back
	 * at their target on every layout pass.
	 */
	private List<PintuItem> lockedPieces = new ArrayList<PintuItem>();
	ExplosionField explosionField;
	private Context context;
	/**
	 * Left edge from the latest drag move, or the x of the latest touch-down; the shown code only
	 * logs it.
	 */
	int eventX;
	private ImageView mainImage;
	private ImageView topImage;
	CompletionListener completionListener = null;
	VideoPlayListener videoListener = null;
	private ImageView iconImage;
	public boolean enabled = false;

	/**
	 * Overlay layers for the per-piece star effect and the final explosion, created in initViews
	 * and re-added as last children so they draw above the pieces.
	 */
	private OverlayImageView starEffectView;
	private OverlayImageView explosionView;
	/**
	 * Created in initViews; animation end callbacks post their message codes through it.
	 */
	private BaseHandler handler;

	
	//与宿主通信的接口
	interface CompletionListener{
		/**
		 * Called only with true, once no lockable piece remains.
		 */
		void onComplete(boolean isCompleted);
	}
	interface VideoPlayListener{
		/**
		 * Receives the video of a piece at the moment it locks.
		 */
		void onVideoPlay(String url);
	}
	public DragLayout(Context context) {
		super(context);
		hostContext = context;
	}

	/**
	 * Inflation constructor: the context must implement both CompletionListener and
	 * VideoPlayListener, or the casts throw ClassCastException. It also builds the gesture
	 * detector that onTouchEvent feeds.
	 */
	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		hostContext = context;
		completionListener = (CompletionListener) context;
		videoListener = (VideoPlayListener) context;
		dragCallback = new DragCallback();
		gestureDetector = new GestureDetectorCompat(context, new GestureListener());
		// 用于回调所需的所有信息，并且也是实际的拖拽操作执行者
		dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
	}

	/**
	 * Supplies the views that layoutPieces positions and shares gameItem.tool_items as the piece
	 * list. It also reads the screen size and creates the handler and both overlays, the star
	 * overlay starting hidden.
	 */
	public void initViews(Context context, ImageView mainImage, ImageView topImage, ProgressBar progressBar, TextView countText, ImageView iconImage, GameItem gameItem){
		this.context = context;
		
		this.mainImage = mainImage;
		
		this.topImage = topImage;
		
		this.progressBar = progressBar;
		
		this.countText = countText;
		
		this.iconImage = iconImage;
		
		this.gameItem = gameItem;
		this.pieces = gameItem.tool_items;
		
		WindowManager windowManager = (WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE);

		screenWidth = windowManager.getDefaultDisplay().getWidth();

		screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		handler = new BaseHandler(this);
		
		starEffectView = new OverlayImageView(hostContext);
		explosionView = new OverlayImageView(hostContext);
		starEffectView.setVisibility(GONE);
		
	}
	
	public void setExplosion(ExplosionField explosionField){
		this.explosionField = explosionField;
	}
	
	@Override
	protected void onFinishInflate() {
		
		Log.i("tag", "onFinishInflate");
		super.onFinishInflate();
	
	}

	/**
	 * 20170411 is posted when the star animation ends and only hides that overlay; 201704118 is
	 * posted when the explosion ends and takes both overlays out of the layout. Other codes are
	 * ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 20170411:
			starEffectView.layout(0, 0, 0, 0);
			starEffectView.setVisibility(GONE);
			break;
		case 201704118:
			removeView(explosionView);
			removeView(starEffectView);
			explosionView.layout(0, 0, 0, 0);
			starEffectView.layout(0, 0, 0, 0);
			explosionView.setVisibility(GONE);
			break;
		default:
			break;
		}
	}

	int screenWidth ;
	int screenHeight;
	/**
	 * After RelativeLayout positions its children, layoutPieces overrides the main image, piece
	 * and overlay positions, so manual layout() calls hold only until the next layout pass.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		Log.i("tag", "onLayout=="+changed);
		layoutPieces();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragHelper.shouldInterceptTouchEvent(event);

	}

	/**
	 * Feeds each event to the gesture detector first, so onDown can move the active piece, then to
	 * the drag helper; returning true keeps the rest of the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		gestureDetector.onTouchEvent(event);
		dragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Chooses which children drag, leaves movement unclamped, and on release puts a piece back,
	 * locks it at its target or closes the column gap.
	 */
	class DragCallback extends ViewDragHelper.Callback {

		//ViewDragHelper会根据该方法的返回值判断capturedView是否可以拖动。
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			boolean ret = false;
			Log.i("shunxu", "tryCaptureView");
			// Recorded even when capture is refused. Fixed views, the star and explosion overlays
			// and pieces already locked at their target never drag; any other child can be captured.
			capturedView = child;
			if(child != countText && child != progressBar && child != topImage && 
					child != mainImage && child != iconImage && child != starEffectView && child != explosionView){
				for(int i = 0; i < lockedPieces.size(); i++){
					if(lockedPieces.get(i).isLocated && child == lockedPieces.get(i).imageView){
						return ret;
					}
				}
				return true;
			}
			return ret;

		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			super.onViewCaptured(capturedChild, activePointerId);

		}

		//该方法用于控制child在水平方向上的移动。方法的参数是当前child的左侧坐标以及手指拖动的距离
		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// No clamping on either axis: a piece follows the finger anywhere, even off screen.
			return left;
		}
		//同样，该方法用于控制child在垂直方向上的移动。
		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return top;
		}
		/**
		 * Handles only the released piece's outcome; the early returns inside the loop skip the
		 * bookkeeping after it.
		 */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			Log.i("tag", "onViewReleased");
			super.onViewReleased(releasedChild, xvel, yvel);
			// Column mode: any piece within 150 px of its slot on both axes and not marked lighten
			// goes back to its slot at thumbnail size.
			if(!PuzzleActivity.placeInRow)
				for (int i = 0; i < pieces.size(); i++){
					int slotDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getmLeft());
					int slotDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getmTop());
					if(slotDx<150 && slotDy<150) {
						if (!pieces.get(i).isLighten()){
							pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
							pieces.get(i).setScaled(false);

						}
							


					}

				}
			
			// 被锁定的拼图在列表中的位置
			int releasedIndex = -1;
			for (int i = 0; i < pieces.size(); i++) {

				int slotDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getmLeft());
				int slotDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getmTop());
				
				// Branch for the released piece. In column mode a negative-posx piece or one
				// dropped near its own slot is put back. Otherwise a piece within 150 px of its
				// target on both axes locks, and that check runs in both modes. Any other piece
				// stays where it was dropped.
				if (releasedChild == pieces.get(i).imageView) {


					// Distance to the lock target, which getLocateX/getLocateY derive from the
					// screen size and the main image size.
					final int targetDx = Math.abs(pieces.get(i).imageView.getLeft() - pieces.get(i).getLocateX(screenWidth, gameItem.getMain_img_width()));
					final int targetDy = Math.abs(pieces.get(i).imageView.getTop() - pieces.get(i).getLocateY(screenHeight, gameItem.getMain_img_height()));
					
					Log.i("getLeft()", pieces.get(i).imageView.getLeft()+"");
					// Column mode, negative posx: such a piece never locks here, so it is restored
					// to its slot and the method returns.
					if(!PuzzleActivity.placeInRow)
						if(pieces.get(i).getPosx() < 0){
							
							pieces.get(i).imageView.setScaleX(1.0f);
							pieces.get(i).imageView.setScaleY(1.0f);
							pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
							pieces.get(i).setScaled(false);					
							return;					
						} 

					// 拖动松开后松开，所以在复原
					if(!PuzzleActivity.placeInRow)
						if(slotDx<150 && slotDy<150) {
							
							if(pieces.get(i).isLighten() ){
								pieces.get(i).imageView.setScaleX(1.0f);
								pieces.get(i).imageView.setScaleY(1.0f);
								pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());

								pieces.get(i).setScaled(false);
								
							}

							return;
							}

						//锁定该片拼图
						if(targetDx<150 && targetDy<150) {
							pieces.get(i).imageView.setScaleX(1.0f);
							pieces.get(i).imageView.setScaleY(1.0f);
							

							// Snaps to the exact target at full image size.
							pieces.get(i).imageView.layout(pieces.get(i).getLocateX(screenWidth, gameItem.getMain_img_width()), pieces.get(i).getLocateY(screenHeight, gameItem.getMain_img_height()), pieces.get(i).getLocateX(screenWidth, gameItem.getMain_img_width()) + pieces.get(i).getImage_width(), pieces.get(i).getLocateY(screenHeight, gameItem.getMain_img_height()) + pieces.get(i).getImage_height());
							

							videoListener.onVideoPlay(pieces.get(i).video);
							
							pieces.get(i).setLocated(true);
							
							

							// Once located, the piece joins lockedPieces, which tryCaptureView
							// checks, so it can no longer be dragged.
							lockedPieces.add(pieces.get(i));
							
							
							// The piece leaves the list and i steps back, so the next pass sees
							// the piece that slid into this index; releasedIndex marks where the
							// else-if restacking below starts.
							pieces.remove(i);
							releasedIndex = i;
							i = i - 1;
							
							// Either call restacks or relays the remaining pieces and raises each
							// view in draw order.
							if(!PuzzleActivity.placeInRow)// 缩放模式
								arrangeScaledPieces(pieces);	
								
							else arrangeOriginalPieces(pieces);
							

							// No pieces left: report completion and play the explosion above
							// everything; its end callback posts the code that clears both
							// overlays.
							if(pieces.size() == 0){
								
								completionListener.onComplete(true);
								
								removeView(explosionView);
								addView(explosionView);
								MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.explosion, explosionView, new Runnable() {			
									@Override
									public void run() {

									}
								}, new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(201704118);
									}
								});
							}
							else{

									// Pieces remain: if every one has a negative posx, completion
									// is reported as well; otherwise the star effect plays and its
									// end callback hides it.
									if(pieces != null && pieces.size() > 0){
										int countTemp = 0;
										for(int j = 0; j < pieces.size(); j++){
												if (pieces.get(j).getPosx() >= 0) {
													countTemp++;
												}
										}
										if(countTemp == 0){
										completionListener.onComplete(true);
										MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.explosion, explosionView, new Runnable() {			
											@Override
											public void run() {
												
											}
										}, new Runnable() {
											
											@Override
											public void run() {
												handler.sendEmptyMessage(201704118);
											}
										});
									}else{
									removeView(starEffectView);
									addView(starEffectView);
									starEffectView.setVisibility(VISIBLE);
									MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.starexplosion, starEffectView, new Runnable() {			
										@Override
										public void run() {
											
										}
									}, new Runnable() {
										
										@Override
										public void run() {
											handler.sendEmptyMessage(20170411);
										}
									});									
									}

								}
								
							}


						}else{
							// Dropped away from both slot and target: it stays at the release
							// position, restored to full image size.
							pieces.get(i).imageView.setScaleX(1.0f);
							pieces.get(i).imageView.setScaleY(1.0f);
							pieces.get(i).imageView.layout(pieces.get(i).imageView.getLeft(), pieces.get(i).imageView.getTop(), pieces.get(i).imageView.getLeft() + pieces.get(i).getImage_width(), pieces.get(i).imageView.getTop() + pieces.get(i).getImage_height());
					
						}
					

				} 
				
				else if(releasedIndex != -1 && i >= releasedIndex && !PuzzleActivity.placeInRow){
					
					// Column mode only. If the locked piece was first, the new first piece keeps its
					// current position as its slot; each later piece is stacked below the one before it.
					if(releasedIndex == 0 && i == releasedIndex){
						pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
						pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
					}
					
					//如果不是第一张
					if(i > 0){

						// Stacks under the previous piece's slot, then records the result as this
						// piece's slot; previous mTop 120, matrixH 100, lineSpacing 10 gives top
						// 230.
						pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing(), pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing() + pieces.get(i).getMatrixH());
						pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
						pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
					}
					
				}
				
				
			}
			
			// After a lock, each remaining view's current position becomes its slot.
			if(releasedIndex != -1)
				savePiecePositions();

			// Column mode with nothing locked: the dragged piece stays where it is and the others
			// close the gap it left.
			if(releasedIndex == -1 && !PuzzleActivity.placeInRow){
				closeGap(releasedChild);
			} 
			
			
		}

		/**
		 * Runs on every move of the captured view. A dragged piece with posx >= 0 is marked
		 * lighten. In column mode it grows once to full size when its left edge passes left of
		 * screenWidth - pieceWidth. Every other piece is reset to unscaled and not lighten.
		 */
		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
										  int dx, int dy) {
			super.onViewPositionChanged(changedView, left, top, dx, dy);

			for (int i = 0; i < pieces.size(); i++) { 

				if (capturedView != null && capturedView == pieces.get(i).imageView && pieces.get(i).getPosx() >= 0) {
					
					if(!pieces.get(i).isScaled()){	
						//缩放图片
						if(!PuzzleActivity.placeInRow && (left < screenWidth - PuzzleActivity.pieceWidth)){
							int h = capturedView.getHeight();
							int w = capturedView.getWidth();

							capturedView.setScaleX(pieces.get(i).getScaleX());
							capturedView.setScaleY(pieces.get(i).getScaleY());
							//设置中心点 
							int h2 = capturedView.getHeight();
							int w2 = capturedView.getWidth();
							capturedView.setPivotX(h2 - h);
							capturedView.setPivotY(w2 - w);
							
							// Marks it so later moves in the same drag do not scale it again.
							pieces.get(i).setScaled(true);

						}
						
	
					} 
					
					//点亮图片
					pieces.get(i).setLighten(true);

					

				} else {
					pieces.get(i).imageView.setScaleX(1.0f);
					pieces.get(i).imageView.setScaleY(1.0f);
					pieces.get(i).setScaled(false);
					pieces.get(i).setLighten(false);
				}
			}
			
			eventX = left;
			Log.i("tag", "eventX=="+eventX);
			Log.i("tag", "distance=="+(screenWidth - PuzzleActivity.pieceWidth));
			
			
		}

		/**
		 * Starting a drag hides a star effect still showing and marks only the captured piece as
		 * lighten, which release and onDown then use to find the active piece.
		 */
		@Override
		public void onViewDragStateChanged(int state) {
			switch (state) {
			case ViewDragHelper.STATE_IDLE:
				Log.i("tag", "STATE_IDLE");
				break;
			case ViewDragHelper.STATE_SETTLING:
				Log.i("tag", "STATE_SETTLING");
				break;
			case ViewDragHelper.STATE_DRAGGING:
				Log.i("tag", "STATE_DRAGGING"+eventX);
				if(starEffectView.getVisibility() == VISIBLE){
					starEffectView.layout(0, 0, 0, 0);
					starEffectView.setVisibility(GONE);
				}

				for (int i = 0; i < pieces.size(); i++) {
					if (capturedView != null && capturedView == pieces.get(i).imageView  && pieces.get(i).getPosx() >= 0) {
					
						// 设置图片状态
						pieces.get(i).setLighten(true);

					
						
					} else {
						pieces.get(i).setLighten(false);
					
					}
				}
				
				break;
			}

			super.onViewDragStateChanged(state);
		}

	}


	/**
	 * Receives the touch stream that onTouchEvent routes to the gesture detector.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			Log.i("tag", "onDown: x=="+(int)e.getX()+",y===" + (int)e.getY());
			eventX = (int)e.getX();
			// Column mode: a lighten piece is centered at full image size on a touch left of
			// screenWidth - pieceWidth; a 200x150 image touched at (500,400) is laid out from
			// 400,325 to 600,475.
			if(!PuzzleActivity.placeInRow)
				for(int i = 0; i< pieces.size() ; i++){
					if(pieces.get(i).isLighten() && (int)e.getX() < (screenWidth - PuzzleActivity.pieceWidth)){
															
						pieces.get(i).imageView.setScaleX(1.0f);
						pieces.get(i).imageView.setScaleY(1.0f);
						pieces.get(i).imageView.layout((int)e.getX() - pieces.get(i).getImage_width()/2, (int)e.getY() - pieces.get(i).getImage_height()/2, (int)e.getX() + pieces.get(i).getImage_width()/2, (int)e.getY() + pieces.get(i).getImage_height()/2);
												
						}
	
				}
			
			// Returning true from onDown lets the detector keep tracking this gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			Log.i("tag", "onFling: " + e1.toString()+e2.toString());
			return true;
		}
	}


	/**
	 * Plain ImageView used for the two animation overlay layers.
	 */
	class OverlayImageView extends ImageView{//添加星星打开效果层

		public OverlayImageView(Context context) {
			super(context);
			
		}


	}

	/**
	 * 按屏幕尺寸布局原图、待拼的拼图和已锁定的拼图
	 */
	public void layoutPieces(){
		float matrixW;
		matrixW = PuzzleActivity.pieceWidth * 0.7f;
		// Refreshes the screen fields that target positions and the drag thresholds read.
		WindowManager windowManager = (WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE);

		screenWidth = windowManager.getDefaultDisplay().getWidth();

		screenHeight = windowManager.getDefaultDisplay().getHeight();		

		// Until initViews supplies gameItem, only the screen size is refreshed. The main image is
		// centered by gameItem's main image size, while its own width and height set its right and
		// bottom edges.
		if(this.gameItem != null){
		//对原图处理
		mainImage.layout((screenWidth - gameItem.getMain_img_width())/2, (screenHeight - gameItem.getMain_img_height())/2, (screenWidth - gameItem.getMain_img_width())/2 + mainImage.getWidth(), (screenHeight - gameItem.getMain_img_height())/2 + mainImage.getHeight());

		// Row mode: each piece sits at its stored slot at full image size.
		if(PuzzleActivity.placeInRow)	
			for ( int i =  0; i < pieces.size(); i++) {
				pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).getImage_width(), pieces.get(i).mTop + pieces.get(i).getImage_height());
			}

		else{
		for ( int i =  0; i < pieces.size(); i++) {


			// Scaled mode: each column slot is 0.7 of PuzzleActivity.pieceWidth wide and keeps the image
			// aspect. With w=200, matrixW=140; a 280x210 image gives scale 0.5, matrixH 105, and
			// scaleX/scaleY 2.0, the factor that restores full size while dragging.
			pieces.get(i).setMatrixW((int)matrixW);

			float scale = matrixW/pieces.get(i).getImage_width();

			pieces.get(i).setMatrixH((int) (pieces.get(i).getImage_height() * scale)); 

			pieces.get(i).setScaleX((float)pieces.get(i).getImage_width() / pieces.get(i).getMatrixW());
			pieces.get(i).setScaleY((float)pieces.get(i).getImage_height() / pieces.get(i).getMatrixH());;

			//第一个
			if(i == 0) 
				pieces.get(i).setmTop(pieces.get(i).getLineSpacing());
			else
				pieces.get(i).setmTop(pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() +
						pieces.get(i-1).getLineSpacing());

			// Slots just set stack down from lineSpacing, each below the previous one plus that
			// piece's lineSpacing; with lineSpacing 10 and matrixH 105 the tops are 10, 125, 240.
			// CENTER_CROP fills the thumbnail box.
			pieces.get(i).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).getmLeft() + pieces.get(i).
					getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
		} 
		}
		// Locked pieces return to their targets at full image size on every layout pass.
		for ( int i =  0; i < lockedPieces.size(); i++) {
			
			lockedPieces.get(i).imageView.layout(lockedPieces.get(i).getLocateX(screenWidth, gameItem.getMain_img_width()), lockedPieces.get(i).getLocateY(screenHeight, gameItem.getMain_img_height()), lockedPieces.get(i).getLocateX(screenWidth, gameItem.getMain_img_width()) + lockedPieces.get(i).getImage_width(), lockedPieces.get(i).getLocateY(screenHeight, gameItem.getMain_img_height()) + lockedPieces.get(i).getImage_height());
			
		}
		// Removing then adding makes the overlay the last child, drawn above the pieces. It is
		// centered at twice its current size: width 100 on a 1080 px screen gives a 200 px box
		// from 440 to 640.
		removeView(starEffectView);
		addView(starEffectView);
		starEffectView.layout((screenWidth - (int)(starEffectView.getWidth() * 2.0f))/2, (screenHeight - (int)(starEffectView.getHeight() * 2.0f))/2, (screenWidth - (int)(starEffectView.getWidth()* 2.0f))/2 + (int)(starEffectView.getWidth() * 2.0f), (screenHeight - (int)(starEffectView.getHeight()* 2.0f))/2 + (int)(starEffectView.getHeight() * 2.0f));
		
		// Explosion overlay at three times its current size, centered and shifted down 20 px.
		removeView(explosionView);
		addView(explosionView);
		explosionView.layout((screenWidth - (int)(explosionView.getWidth() * 3.0f))/2, (screenHeight - (int)(explosionView.getHeight() * 3.0f))/2 + 20, (screenWidth - (int)(explosionView.getWidth()* 3.0f))/2 + (int)(explosionView.getWidth() * 3.0f), (screenHeight - (int)(explosionView.getHeight()* 3.0f))/2 + (int)(explosionView.getHeight() * 3.0f) + 20 );

	}
	}
	//记录每片拼图当前的位置
	public void savePiecePositions() {


			// Makes each unlocked piece's current position its slot; later snaps and restacks read
			// these values.
			for (int j = 0; j< pieces.size(); j++) {
				pieces.get(j).setmLeft(pieces.get(j).imageView.getLeft());
				pieces.get(j).setmTop(pieces.get(j).imageView.getTop());
				
			}

	}
	/**
	 * Restacks the given pieces as a thumbnail column from the top: previous slot top plus
	 * previous thumbnail height plus this piece's lineSpacing. Each view is relaid at thumbnail
	 * size, and removing then re-adding it draws it above children added earlier.
	 */
	public void arrangeScaledPieces(List<PintuItem> pieces){
		for(int j = 0; j< pieces.size();j++) {
			if(j == 0)
				pieces.get(j).setmTop(pieces.get(j).getLineSpacing());

			else
				pieces.get(j).setmTop(pieces.get(j - 1).mTop + pieces.get(
						j - 1).getMatrixH() + pieces.get(j).getLineSpacing());

			//重新layout

			//先垫底，再移到最上层
			removeView(pieces.get(j).imageView);
			pieces.get(j).setScaled(false);	
			pieces.get(j).imageView.layout(pieces.get(j).mLeft ,
					pieces.get(j).mTop,
					pieces.get(j).mLeft + pieces.get(j).getMatrixW(),
					pieces.get(j).mTop + pieces.get(j).getMatrixH());
			addView(pieces.get(j).imageView);

		}
	}
	/**
	 * Row-mode counterpart: slots are kept, each piece is relaid there at full image size and
	 * raised in draw order the same way.
	 */
	public void arrangeOriginalPieces(List<PintuItem> pieces){
		for(int j = 0; j< pieces.size();j++) {



			//重新layout

			//先垫底，再移到最上层
			removeView(pieces.get(j).imageView);
			pieces.get(j).setScaled(false);
			pieces.get(j).imageView.layout(pieces.get(j).mLeft ,
					pieces.get(j).mTop,
					pieces.get(j).mLeft + pieces.get(j).getImage_width(),
					pieces.get(j).mTop + pieces.get(j).getImage_height());
			addView(pieces.get(j).imageView);

		}
	}
	/**
	 * Column mode, after a drag that did not lock: the dragged piece keeps its slot values,
	 * earlier pieces are relaid at theirs, and later pieces move up. With slots at 10, 120, 230,
	 * matrixH 100 and lineSpacing 10, dragging the middle piece moves the last to 120. If the view
	 * is not in pieces, the whole column is restacked.
	 */
	public void closeGap(View capturedChild){
		int capturedViewIndex = -1;

		for(int i = 0; i < pieces.size(); i++){
			if(pieces.get(i).imageView == capturedChild){
				capturedViewIndex = i;
				
				
			}else{
				if(capturedViewIndex != -1 && i > capturedViewIndex){
					// This piece skips over the dragged one: it takes the dragged piece's top when
					// that was first, otherwise it stacks under the piece two back.
					if(i == capturedViewIndex + 1){//紧跟在被拖动图片后面的图片
						if(capturedViewIndex == 0)
							pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i-1).mTop, pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i-1).mTop + pieces.get(i).getMatrixH());
						else
							pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i-2).mTop + pieces.get(i-2).getMatrixH() + pieces.get(i-2).getLineSpacing(), pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i-2).mTop + pieces.get(i-2).getMatrixH() + pieces.get(i-2).getLineSpacing() + pieces.get(i).getMatrixH());
					}else{
					pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing(), pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing() + pieces.get(i).getMatrixH());

				}}else{
					if(i == 0)
						pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop,  pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i).mTop + pieces.get(i).getMatrixH());
					else
						pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing(), pieces.get(i).mLeft + pieces.get(i).getMatrixW(), pieces.get(i-1).mTop + pieces.get(i-1).getMatrixH() + pieces.get(i-1).getLineSpacing() + pieces.get(i).getMatrixH());
				}
				// Each relaid piece drops its scaled flag and records its new position as its
				// slot.
				pieces.get(i).setScaled(false);
				//记录mleft和mtop值
				pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
				pieces.get(i).setmTop(pieces.get(i).imageView.getTop());
			}

		}
		
		
	}
	/**
	 * Puts every piece except the given view back at its slot at full image size and clears its
	 * scaled flag; the slot it records matches the one it was laid at.
	 */
	public void resetOtherPieces(View capturedChild){

		for(int i = 0; i < pieces.size(); i++){
			if(pieces.get(i).imageView != capturedChild){			
				pieces.get(i).imageView.layout(pieces.get(i).mLeft, pieces.get(i).mTop, pieces.get(i).mLeft + pieces.get(i).getImage_width(), pieces.get(i).mTop + pieces.get(i).getImage_height());
				pieces.get(i).setScaled(false);
				//记录mleft和mtop值
				pieces.get(i).setmLeft(pieces.get(i).imageView.getLeft());
				pieces.get(i).setmTop(pieces.get(i).imageView.getTop());

			}
		}
	}
	public void dragingView(View capturedChild){
		for(int i = 0; i < pieces.size(); i++){
		}
	}

	

}
