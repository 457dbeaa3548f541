/*
 * Shows the medal stored in SPF full screen, with its icon, title and content from
 * UserMedalCenter. The medal grows in while two rings turn behind it, and the lighten sound plays
 * after any other sounds are stopped. The button and the root view share one listener that
 * finishes the activity. onDestroy cancels the ring animations and stops the sound, so nothing
 * keeps playing once the screen is closed.
 */
package cn.talbevan.childmind.main.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.childmind.model.data.UserMedalCenter;
import cn.talbevan.childmind.model.data.UserMedalItem;
import cn.talbevan.utils.AudioHelper;

/**
 * A see-through screen that presents the medal just lit (SPF's user medal item, stored with the
 * lighten flag): the medal grows in over two turning rings with the lighten sound, under its
 * title and content. The button or a tap anywhere closes it. HomePageActivity starts it with no
 * extras for a prize type other than 4.
 */
public class MedalAnimationDialogActivity extends Activity {

    ImageView medalView;
    ImageView leftRing;
    ImageView rightRing;
    TextView titleView;
    TextView contentView;
    View confirmButton;
    Animation leftAnimation;
    Animation rightAnimation;

    /** The medal shown. */
    public UserMedalItem medalItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal_animation);
        medalView = (ImageView) findViewById(R.id.medal_anim_icon);
        leftRing = (ImageView) findViewById(R.id.medal_anim_ring_left);
        rightRing = (ImageView) findViewById(R.id.medal_anim_ring_right);
        titleView = (TextView) findViewById(R.id.medal_anim_title);
        contentView = (TextView) findViewById(R.id.medal_anim_content);
        confirmButton = findViewById(R.id.medal_anim_confirm);

        // The medal is read from SPF rather than from the intent, so it must be stored before this
        // screen starts.
        medalItem = SPF.getUserMedalItem();
        medalView.setImageResource(UserMedalCenter.getMedalIcon(medalItem));
        titleView.setText(UserMedalCenter.getMedalTitle(medalItem));
        contentView.setText(UserMedalCenter.getMedalContent(medalItem));

        // The button and the root view share one listener, so a tap anywhere closes the screen.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        confirmButton.setOnClickListener(close);
        findViewById(R.id.medal_anim_root).setOnClickListener(close);

        startAnimations();
        // Other sounds are stopped first, so the lighten sound plays alone.
        AudioHelper.stopAllSound();
        AudioHelper.playAssetSound("m_lighten.mp3");
    }

    private void startAnimations() {
        // The medal scales from 0.2 to full size about its own centre over 600 ms. The overshoot
        // interpolator takes it slightly past full size before it settles.
        ScaleAnimation grow = new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(600);
        grow.setInterpolator(new OvershootInterpolator());
        medalView.startAnimation(grow);

        leftAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_left);
        // The linear interpolator keeps the rings turning at a steady speed with no easing.
        leftAnimation.setInterpolator(new LinearInterpolator());
        leftRing.startAnimation(leftAnimation);
        rightAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_right);
        rightAnimation.setInterpolator(new LinearInterpolator());
        rightRing.startAnimation(rightAnimation);
    }

    @Override
    protected void onDestroy() {
        // The rings are cancelled and the sound stopped before the activity goes away.
        if (leftAnimation != null) leftAnimation.cancel();
        if (rightAnimation != null) rightAnimation.cancel();
        AudioHelper.stopAllSound();
        super.onDestroy();
    }
}
