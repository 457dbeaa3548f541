/*
 * Places quiz-card markers for a video along its full-screen seek bar, and prompts the viewer with
 * a swinging button when playback reaches a card's time. setResourceDetail feeds each card to
 * addCard, fetching the card's detail first when it is absent. addCard then downloads the card's
 * pictures and voices, and each finished download repositions the markers and rechecks the prompt.
 * Playback progress drives showCardAtProgress, and a tap or a ten-second timeout on handler
 * message 0 ends the prompt. Every method touches views, so calls belong on the UI thread.
 */
package cn.talbevan.childmind.main.controller.animationDetail.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.main.controller.BaikeCard.BaikeCardDialog;
import cn.talbevan.childmind.main.dialog.DialogHelper;
import cn.talbevan.childmind.main.dialog.MedalDialogCallbacks;
import cn.talbevan.childmind.model.JsonObj.Content.BaikeCard;
import cn.talbevan.childmind.model.JsonObj.Content.ResourceDetail;
import cn.talbevan.childmind.model.data.DownloadGame.GameTask;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskHelper;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskItem;
import cn.talbevan.childmind.model.data.DownloadGame.GameTaskListener;
import cn.talbevan.childmind.model.handle.BaseHandler;
import cn.talbevan.childmind.model.handle.BaseHandlerCallback;
import cn.talbevan.childmind.model.network.ContentHttpHelper;
import cn.talbevan.childmind.model.network.config.ResultJBean;
import cn.talbevan.childmind.model.network.config.URLCenter;
import cn.talbevan.childmind.model.network.utils.HttpUnit;
import cn.talbevan.childmind.model.network.utils.JsonBeanHttpResponseHandler;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.SwingAnimation;
import cn.talbevan.utils.json.JSONBean;
import cn.talbevan.utils.view.ColorImageButton;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaikeCardHelper implements BaseHandlerCallback {

	public ResourceDetail resourceDetail;
	public ArrayList<BaikeCard> cards = new ArrayList<>();

	/**
	 * shown is set once a card has been prompted, and dismissed once it has been opened or its
	 * prompt timed out; either flag keeps the card out of both positioning and prompting from then
	 * on.
	 */
	public class CardItem {
		public BaikeCard card;
		public ColorImageButton button;
		public boolean shown;
		public boolean dismissed;
	}

	public ArrayList<CardItem> cardItems = new ArrayList<>();
	@BindView(R.id.animation_full_baike_view)
	public RelativeLayout baikeFullParentView;
	@BindView(R.id.animation_full_baike_btn)
	public View baikeBtn;  //百科

	SwingAnimation swingAnimation;
	public CardItem currentCard;
	public BaseHandler handler;
	/**
	 * Last playback position reported by the seek bar, compared against showTime * 1000.
	 */
	public int currentProgress;

	VideoControlView videoControlView;

	public BaikeCardHelper(VideoControlView videoControlView) {
		this.videoControlView = videoControlView;
		handler = new BaseHandler(this);
		// Binding fills baikeFullParentView and baikeBtn, so it must run before either is used
		// below.
		ButterKnife.bind(this, videoControlView);
		baikeBtn.setVisibility(View.INVISIBLE);

		// Pivots at the button's centre, repeats every second until clearAnimation is called.
		swingAnimation = new SwingAnimation(0f, 40f,
				-40f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		swingAnimation.setDuration(1000);
		swingAnimation.setRepeatCount(Animation.INFINITE);
		swingAnimation.setFillAfter(true);
		swingAnimation.setStartOffset(0L);
	}

	public void reset() {
		cards.clear();
		baikeFullParentView.removeAllViews();
		cardItems.clear();
		currentCard = null;
		baikeBtn.setVisibility(View.INVISIBLE);
		baikeBtn.clearAnimation();
	}

	public void setResourceDetail(ResourceDetail resourceDetail) {
		// Passing the same instance again keeps existing markers and downloads instead of
		// rebuilding them.
		if (resourceDetail==null||this.resourceDetail == resourceDetail)
			return;
		reset();
		this.resourceDetail = resourceDetail;

		if (this.resourceDetail.baikeCards == null || resourceDetail.baikeCards.size() == 0)
			return;

		for (final BaikeCard card : this.resourceDetail.baikeCards) {
			if (card.detail != null) {
				addCard(card);
			} else {
				HttpUnit unit = new HttpUnit();
				unit.put("id", card.id);
				ContentHttpHelper.requestGet(URLCenter.getCardDetail(), unit, new JsonBeanHttpResponseHandler(BaikeCard.BaikeCardDetail.class) {
					@Override
					public void onResult(JsonBeanHttpResponseHandler handler, JSONBean bean, ResultJBean result, String msg) {
						BaikeCard.BaikeCardDetail entity = (BaikeCard.BaikeCardDetail) bean;
						// The parameter is compared with the current field, so a reply for a video
						// that has since been replaced is dropped rather than adding its card to
						// the new one.
						if (entity != null && resourceDetail == BaikeCardHelper.this.resourceDetail) {
							card.detail = entity;
							addCard(card);
						}
					}
				});
			}
		}
	}

	/**
	 * The marker starts GONE and is only made visible by updateCardPositions after this card's
	 * assets finish downloading. cardDetail must already be non-null here.
	 */
	public void addCard(final BaikeCard card) {
		cards.add(card);

		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(85), ScreenUtils.dipToPx(37));
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ColorImageButton imageView = new ColorImageButton(baikeFullParentView.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(R.drawable.ic_baike_card_s);
		imageView.setLayoutParams(mLayoutParams);
		imageView.setVisibility(View.GONE);
		baikeFullParentView.addView(imageView);

		final CardItem cardItem = new CardItem();
		cardItem.card = card;
		cardItem.button = imageView;
		cardItems.add(cardItem);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				openCardDialog(cardItem);
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		final BaikeCard.BaikeCardDetail cardDetail = card.detail;

		// Collects the cover, both voices and every answer picture that has a non-empty address
		// into one download task keyed by the card id.
		GameTask gameTask = new GameTask("baike_" + cardDetail.id);
		if (!StringUtils.isEmpty(cardDetail.cover))
			gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(cardDetail.cover));
		if (!StringUtils.isEmpty(cardDetail.mainVoice))
			gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(cardDetail.mainVoice));
		if (!StringUtils.isEmpty(cardDetail.questVoice))
			gameTask.addTaskItem(GameTaskItem.CreateGameAudioTask(cardDetail.questVoice));
		if (cardDetail.items != null) {
			for (BaikeCard.AnswerItem answerItem : cardDetail.items) {
				if (!StringUtils.isEmpty(answerItem.cover))
					gameTask.addTaskItem(GameTaskItem.CreateGamePicTask(answerItem.cover));
			}
		}

		GameTaskHelper.startDownloadGameTask(gameTask, new GameTaskListener() {
			@Override
			public void onProgress(GameTask task, int progress) {

			}

			@Override
			public void onComplete(GameTask task, boolean success, String msg) {
				if (success) {
					cardDetail.isDownloaded = true;
					cardDetail.downloadedTask = task;
					// Positioning and prompting run over all cards, so a card whose time has
					// already passed when its download ends can still be prompted.
					updateCardPositions();
					showCardAtProgress();
				}
			}
		});
	}

	/**
	 * Only changes visibility; flags stay untouched, so the next updateCardPositions shows the
	 * same markers again.
	 */
	public void hideAllCards() {
		for (CardItem cardItem : cardItems) {
			cardItem.button.setVisibility(View.GONE);
		}
	}


	public void updateCardPositions() {
		SeekBar seekTimeBar = videoControlView.fullSeekTimeBar;
		// With no positive maximum there is no duration yet to turn showTime into a fraction of
		// the bar.
		if (seekTimeBar.getMax() <= 0) {
			return;
		}
		int paddingLeft = seekTimeBar.getPaddingLeft();
		for (CardItem cardItem : cardItems) {
			if (!cardItem.card.detail.isDownloaded || cardItem.shown || cardItem.dismissed)
				continue;

			RelativeLayout.LayoutParams mRLayoutParams = (RelativeLayout.LayoutParams) cardItem.button.getLayoutParams();
			Drawable mProgressDrawable = seekTimeBar.getProgressDrawable();
			Rect progressBounds = mProgressDrawable.getBounds();
			// Example: showTime 25 on a 100000 bar gives 0.25; an 800-pixel-wide progress drawable
			// yields offset 200, and subtracting half the button width centres the marker on that
			// point.
			double currentFraction = cardItem.card.showTime * 1000.0 / seekTimeBar.getMax();
			int offset = (int) (progressBounds.width() * currentFraction);
			mRLayoutParams.setMargins(paddingLeft + offset - mRLayoutParams.width / 2, 0, 0, 0);
			cardItem.button.setLayoutParams(mRLayoutParams);
			cardItem.button.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Prompts at most one card per call, the first in list order whose window matches; nothing
	 * happens before progress passes zero.
	 */
	public void showCardAtProgress() {
		if (currentProgress > 0) {
			for (CardItem cardItem : cardItems) {
				if (!cardItem.card.detail.isDownloaded || cardItem.shown || cardItem.dismissed)
					continue;
				int diff = cardItem.card.showTime * 1000 - currentProgress;
				// Shifting by 2500 turns the test into showTime*1000 < progress < showTime*1000 +
				// 5000. With showTime 30, progress 32000 gives diff 500 and shows the card; 30000
				// gives 2500 and 35000 gives -2500, both outside.
				diff += 2500; //在展示时间之后的5秒内提示
				if (Math.abs(diff) < 2500) {
					showCard(cardItem);
					return;
				}
			}
		}
	}

	public void onSeekBarProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only playback-driven changes count; while the user drags, the stored progress and
		// prompts stay as they were.
		if (!fromUser) {
			currentProgress = progress;
			showCardAtProgress();
		}
	}

	public void showCard(final CardItem cardItem) {
		// Marking shown keeps showCardAtProgress from picking this card again, and its marker is
		// hidden while the swinging button stands in for it.
		this.currentCard = cardItem;
		currentCard.shown = true;
		currentCard.button.setVisibility(View.GONE);
		baikeBtn.setVisibility(View.VISIBLE);
		baikeBtn.startAnimation(swingAnimation);
		// Message 0 hides the prompt after 10 s if it is not tapped; an earlier card's is dropped.
		handler.removeMessages(0);
		handler.sendMessageDelayed(handler.obtainMessage(0), 1000 * 10);
	}

	public void openCardDialog(final CardItem cardItem) {
		// Playback is paused before the dialog opens; the dismissed flag below keeps the card from
		// coming back.
		videoControlView.activity.pauseIfPlaying();
		BaikeCardDialog cardDialog = new BaikeCardDialog(videoControlView.activity) {
			@Override
			public void onCardAnswered(boolean isRight, boolean isCancel) {
				if (!isCancel) {
					// A cancelled dialog shows nothing; otherwise the marking dialog gets the
					// answer result and the card's medal data.
					DialogHelper.showMarkingDialog(videoControlView.getContext(), card.detail.id, card.detail.medalId, card.detail.medalTitle, card.detail.medalCount, isRight, new MedalDialogCallbacks.MedalDialogClickListener() {
						@Override
						public void onDialogClick(View view, BaseDialog dialog) {
							dialog.dismiss();

						}
					});
				}
			}
		};
		cardDialog.card = cardItem.card;
		cardItem.dismissed = true;
		cardDialog.show();
		cardItem.button.setVisibility(View.GONE);
	}

	@OnClick(R.id.animation_full_baike_btn)
	public void onClickBaikeAction() {
		// Cancels the pending timeout first, so it cannot clear currentCard after the tap.
		handler.removeMessages(0);
		if (currentCard != null) {
			openCardDialog(currentCard);
			baikeBtn.setVisibility(View.INVISIBLE);
			baikeBtn.clearAnimation();
			MobclickAgent.onEvent(videoControlView.activity, "click7");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// The prompt timed out: the card is dismissed for good and the button goes back to
			// hidden and still.
			case 0: {
				if (currentCard != null) {
					currentCard.dismissed = true;
					currentCard = null;
				}
				baikeBtn.setVisibility(View.INVISIBLE);
				baikeBtn.clearAnimation();
			}
			break;

		}
	}
}
