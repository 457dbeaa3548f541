/*
 * Shows a medal result with a title, text, an optional medal image and two rotating ring images.
 * Callers set the fields before show(), because onCreate copies them into the views. A resultState
 * of 1 shows the rings and plays the "lighten" sound. A resultState of 0 hides the rings and plays
 * a failure sound chosen by failType 1 to 6. Tapping the item layout dismisses the dialog. Confirm
 * only calls the listener. dismiss also cancels both ring animations.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.utils.AudioHelper;
import cn.talbevan.utils.view.ColorButton;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class MedalDialog extends BaseDialog {

    public RelativeLayout itemLayout;
    public Context context;
    Animation leftAnimation;
    Animation rightAnimation;
    private ImageView leftRing;
    private ImageView rightRing;
    private ImageView medalImage;
    private TextView titleView;
    private TextView contentView;
    private ColorButton confirmButton;
    private String title;
    private String content;
    private int medalRes;

    private MedalListener listener;
    private int failType;
    /**
     * resultState and failType both default to 0. So without setResultState the rings are hidden
     * and no sound is played.
     */
    private int resultState = 0;


    public MedalDialog(Context context) {
        super(context);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    /**
     * Writes straight to confirmButton, so it needs onCreate to have run, which means calling it
     * after show(). An empty string hides the button; any other text shows it.
     */
    public void setConfirmText(String confirmString) {
        confirmButton.setText(confirmString);
        if ("".equals(confirmString)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    public void setDialogContent(String content) {
        this.content = content;
    }

    public void setMedalRes(int medalRes) {
        this.medalRes = medalRes;
    }

    public void setListener(MedalListener listener) {
        this.listener = listener;
    }

    /**
     * failType only matters when state is 0.
     */
    public void setResultState(int failType, int state) {
        this.failType = failType;
        this.resultState = state;
    }

    @Override
    public void dismiss() {
        // Also stops the ring rotations, which exist once onCreate has run.
        super.dismiss();
        // Both animations are assigned together at the end of onCreate, so checking one of them is
        // enough.
        if (leftAnimation != null) {
            leftAnimation.cancel();
            rightAnimation.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medal);
        itemLayout = findViewById(R.id.item);
        leftRing = findViewById(R.id.bg_roate_left);
        rightRing = findViewById(R.id.bg_roate_right);
        medalImage = findViewById(R.id.medal);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        confirmButton = findViewById(R.id.confirm);
        titleView.setText(title);
        contentView.setText(content);
        // Stops and releases all sounds first, so earlier audio does not overlap the result sound.
        AudioHelper.stopAllSound();
        AudioHelper.releasAllSound();
        // A medalRes of 0 keeps whatever image the layout sets.
        if (medalRes != 0) {
            medalImage.setImageResource(medalRes);
        }
        if (resultState == 1) {
            leftRing.setVisibility(View.VISIBLE);
            rightRing.setVisibility(View.VISIBLE);
            AudioHelper.playAssetSound("m_lighten.mp3");
        } else if (resultState == 0) {
            leftRing.setVisibility(View.GONE);
            rightRing.setVisibility(View.GONE);
            // Maps failType to an asset; for example, 3 plays m_audio_fail.mp3. Values outside 1
            // to 6 play nothing.
            if (failType == 1) {
                AudioHelper.playAssetSound("m_login_fail.mp3");
            } else if (failType == 2) {
                AudioHelper.playAssetSound("m_media_fail.mp3");
            } else if (failType == 3) {
                AudioHelper.playAssetSound("m_audio_fail.mp3");
            } else if (failType == 4) {
                AudioHelper.playAssetSound("m_game_fail.mp3");
            } else if (failType == 5) {
                AudioHelper.playAssetSound("m_baike_fail.mp3");
            } else if (failType == 6) {
                AudioHelper.playAssetSound("m_behavior_fail.mp3");
            }
        }
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Confirm does not dismiss the dialog; closing it is up to the listener.
                listener.onConfirm();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // The linear interpolator keeps the rotation speed constant, and startNow begins it at
        // once. Both rings are animated even when resultState hid them.
        leftAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_left);
        leftAnimation.setInterpolator(new LinearInterpolator());
        leftRing.setAnimation(leftAnimation);
        leftAnimation.startNow();

        rightAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_right);
        rightAnimation.setInterpolator(new LinearInterpolator());
        rightRing.setAnimation(rightAnimation);
        rightAnimation.startNow();
    }

    public interface MedalListener {
        public void onConfirm();
    }

}
