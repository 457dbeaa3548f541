/*
 * Shows one baike card as a dialog and reports the outcome through onCardAnswered, which
 * subclasses override. card must be set before the dialog is shown, because onCreate reads it once
 * to build the cover, the answer pictures and the sound chain. Each picture or sound uses the
 * downloaded task's local copy when it has one. The answered flag makes sure exactly one outcome
 * is reported, whether the card is answered, closed or backed out of. Every close goes through
 * dismiss, which stops all sound.
 */
package cn.talbevan.childmind.main.controller.BaikeCard;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.model.JsonObj.Content.BaikeCard;
import cn.talbevan.childmind.model.data.DownloadGame.GameTask;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.glide.GlideHelper;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.ScreenUtils;
import cn.talbevan.utils.StringUtils;

/**
 * A baike card: its picture, its sound and then its question, and the answers as pictures. A tap
 * on an answer counts a right one as an honour (baike), closes the card and calls
 * onCardAnswered(isRight, false); the close button calls onCardAnswered(false, true). The files
 * come from the card's download (card.detail.downloadedTask); without it the addresses are used.
 */
public class BaikeCardDialog extends BaseDialog {

    /**
     * Read only in onCreate, so setting it after the dialog is built does not rebuild the views.
     */
    public BaikeCard card;
    /**
     * Shared by onAnswer and cancel, so only the first of them calls onCardAnswered.
     */
    private boolean answered = false;

    public BaikeCardDialog(Context context) {
        super(context);
        // Touches outside the card are ignored, but the back key still cancels, which reports
        // onCardAnswered(false, true).
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_baike_card);
        final BaikeCard.BaikeCardDetail detail = card != null ? card.detail : null;

        ImageView coverView = (ImageView) findViewById(R.id.baike_card_cover);
        LinearLayout answersView = (LinearLayout) findViewById(R.id.baike_card_answers);
        findViewById(R.id.baike_card_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button goes through cancel, the same path as the back key.
                cancel();
            }
        });
        findViewById(R.id.baike_card_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the voice button plays the card's sound from the start again.
                playVoices(detail);
            }
        });
        // With no detail there is no picture and no answers, and the voice button does nothing;
        // only closing works.
        if (detail == null) {
            return;
        }

        showPicture(coverView, detail, detail.cover);
        if (detail.items != null) {
            // Each answer is a 90 dp square with an 8 dp margin on every side.
            int size = ScreenUtils.dipToPx(getContext(), 90);
            int margin = ScreenUtils.dipToPx(getContext(), 8);
            for (final BaikeCard.AnswerItem answer : detail.items) {
                ImageView answerView = new ImageView(getContext());
                answerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                answerView.setBackgroundResource(R.drawable.bg_baike_answer);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(margin, margin, margin, margin);
                answersView.addView(answerView, params);
                showPicture(answerView, detail, answer.cover);
                answerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only isRight == 1 counts as right; any other value counts as wrong.
                        onAnswer(answer.isRight == 1);
                    }
                });
            }
        }
        // The sounds start on their own as soon as the card is built.
        playVoices(detail);
    }

    private void showPicture(ImageView view, BaikeCard.BaikeCardDetail detail, String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        GameTask task = detail.downloadedTask;
        // The local bitmap wins; when it is missing, GlideHelper loads the address instead.
        Bitmap bitmap = task != null ? task.getLocalPic(url) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            GlideHelper.display(view, url);
        }
    }

    private Uri soundUri(BaikeCard.BaikeCardDetail detail, String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        GameTask task = detail.downloadedTask;
        Uri uri = task != null ? task.getLocalAudioUri(url) : null;
        // When there is no local copy, the address itself is parsed and played.
        return uri != null ? uri : Uri.parse(url);
    }

    /**
     * The card's sound, then its question.
     */
    void playVoices(final BaikeCard.BaikeCardDetail detail) {
        if (detail == null) {
            return;
        }
        // Any sound already playing is stopped first, so repeated taps do not overlap.
        AudioHelper.stopAllSound();
        final Uri question = soundUri(detail, detail.questVoice);
        Uri main = soundUri(detail, detail.mainVoice);
        // With no main sound, only the question is played.
        if (main == null) {
            if (question != null) {
                AudioHelper.playSound(question);
            }
            return;
        }
        MediaPlayer player = AudioHelper.playSound(main);
        // The question is chained to the end of the main sound. If playSound returns no player,
        // the question is not played.
        if (player != null && question != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // If the card closed while the main sound was playing, the question is
                    // skipped.
                    if (isShowing()) {
                        AudioHelper.playSound(question);
                    }
                }
            });
        }
    }

    void onAnswer(boolean isRight) {
        if (answered) {
            return;
        }
        // The flag is set before dismiss and the callback, so a later cancel or a second tap
        // reports nothing.
        answered = true;
        if (isRight) {
            UserMedalCenter.addHonorTimes(UserMedalCenter.TYPE_BAIKE);
        }
        dismiss();
        onCardAnswered(isRight, false);
    }

    @Override
    public void cancel() {
        // Dialog.cancel also dismisses, which runs the dismiss override below and stops the sound.
        super.cancel();
        if (!answered) {
            answered = true;
            onCardAnswered(false, true);
        }
    }

    @Override
    public void dismiss() {
        // Every close path, answered or not, ends here, so no sound goes on after the card is
        // gone.
        super.dismiss();
        AudioHelper.stopAllSound();
    }

    /**
     * Called once: after an answer (isCancel false) or when the card is closed unanswered.
     */
    public void onCardAnswered(boolean isRight, boolean isCancel) {
    }
}
