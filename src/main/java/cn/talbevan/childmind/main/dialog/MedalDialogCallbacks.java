/*
 * Shows whether a baike card was answered right, with the medal, its title and the baike progress.
 * The setters only store values; onCreate reads them, so they must be called before the dialog is
 * first shown. A right answer turns two rings and plays the lighten sound, and a wrong one dims
 * the medal and plays the fail sound. The confirm button goes to the listener when one is set and
 * otherwise dismisses; a tap on the item view always dismisses. dismiss also cancels the ring
 * animations.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.StringUtils;
import cn.talbevan.utils.view.ColorButton;

/**
 * The result after a baike card's question (DialogHelper.showMarkingDialog): right or wrong, the
 * medal the cards count towards and how far the child got (cards answered right of the medal's
 * count). The button calls the listener, which decides whether to close it; a tap beside the
 * medal closes it.
 */
public class MedalDialogCallbacks extends BaseDialog {

    public interface MedalDialogClickListener {
        /**
         * The listener gets the clicked button and this dialog and must dismiss it itself if it
         * wants it closed.
         */
        void onDialogClick(View view, BaseDialog dialog);
    }

    private MedalDialogClickListener listener;
    private boolean answeredRight;
    private String dialogTitle;
    private int medalId;
    private int medalCount;
    private int cardId;
    private Animation leftAnimation;
    private Animation rightAnimation;

    public MedalDialogCallbacks(Context context) {
        super(context);
        // Back and a touch outside the dialog also close it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    public void setListener(MedalDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the card was answered right.
     */
    public void setAnsweredRight(boolean answeredRight) {
        this.answeredRight = answeredRight;
    }

    /**
     * The medal's title.
     */
    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    /**
     * The medal's id; 0 for none (the baike medal is shown).
     */
    public void setMedalId(int medalId) {
        this.medalId = medalId;
    }

    /**
     * The medal's count of cards: the progress line shows when it is above 0.
     */
    public void setMedalCount(int medalCount) {
        this.medalCount = medalCount;
    }

    /**
     * The card's id.
     */
    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medal);
        ImageView leftRing = (ImageView) findViewById(R.id.bg_roate_left);
        ImageView rightRing = (ImageView) findViewById(R.id.bg_roate_right);
        ImageView medalImage = (ImageView) findViewById(R.id.medal);
        TextView titleView = (TextView) findViewById(R.id.title);
        TextView contentView = (TextView) findViewById(R.id.content);
        ColorButton confirmButton = (ColorButton) findViewById(R.id.confirm);

        // The medal image is always medal_type_5; only its alpha changes, with half opacity for a
        // wrong answer.
        medalImage.setImageResource(R.drawable.medal_type_5);
        medalImage.setAlpha(answeredRight ? 1f : 0.5f);
        titleView.setText(answeredRight ? "回答正确！" : "再想一想哦");
        // An empty or null title falls back to 百科勋章.
        String medalName = StringUtils.isEmpty(dialogTitle) ? "百科勋章" : dialogTitle;
        if (medalCount > 0) {
            // Progress is the baike honour count capped at medalCount. With 7 honours and a count
            // of 5 the line reads "已答对 5 / 5 张百科卡"; a count of 0 or less shows only the name.
            int done = Math.min(UserMedalCenter.getHonorTimes(UserMedalCenter.TYPE_BAIKE), medalCount);
            contentView.setText(medalName + "\n已答对 " + done + " / " + medalCount + " 张百科卡");
        } else {
            contentView.setText(medalName);
        }
        confirmButton.setText(answeredRight ? "太棒了" : "知道了");

        // Any sound already playing is stopped before this dialog's own sound.
        AudioHelper.stopAllSound();
        if (answeredRight) {
            // The rings are shown and turned only for a right answer; for a wrong one they are
            // hidden.
            leftRing.setVisibility(View.VISIBLE);
            rightRing.setVisibility(View.VISIBLE);
            leftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_left);
            leftAnimation.setInterpolator(new LinearInterpolator());
            leftRing.startAnimation(leftAnimation);
            rightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_right);
            rightAnimation.setInterpolator(new LinearInterpolator());
            rightRing.startAnimation(rightAnimation);
            AudioHelper.playAssetSound("m_lighten.mp3");
        } else {
            leftRing.setVisibility(View.GONE);
            rightRing.setVisibility(View.GONE);
            AudioHelper.playAssetSound("m_baike_fail.mp3");
        }

        // A tap on the item view closes the dialog without calling the listener.
        findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the button simply closes the dialog.
                if (listener != null) {
                    listener.onDialogClick(v, MedalDialogCallbacks.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // The ring animations are cancelled after the dialog closes; for a wrong answer they were
        // never started and stay null.
        super.dismiss();
        if (leftAnimation != null) {
            leftAnimation.cancel();
        }
        if (rightAnimation != null) {
            rightAnimation.cancel();
        }
    }
}
