/*
 * Shows a "puzzle completed" message with an animated star and two buttons, replay and close. Both
 * buttons forward to PuzzleListener together with the dialog itself, and the dialog never
 * dismisses itself here, so the listener has to do that. The content string must be set before
 * show(), because onCreate reads it.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.utils.MyAnimationDrawable;
import cn.talbevan.utils.view.ColorImageButton;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class PuzzleCompletedDialog extends BaseDialog implements View.OnClickListener {


    private TextView titleView;
    private TextView contentView;
    private ImageView starView;
    private ColorImageButton replayButton;
    private ColorImageButton closeButton;

    PuzzleListener listener;

    String content;

    boolean completed = false;

    public PuzzleCompletedDialog() {
        super(null);
    }

    public PuzzleCompletedDialog(Context context) {
        super(context);

    }


    public void setListener(PuzzleListener listener) {
        this.listener = listener;
    }

    public void setDialogContent(String content) {
        this.content = content;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_puzzle_completed);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        starView = (ImageView) findViewById(R.id.star);
        // The star starts on the puzzlestar drawable, and the same resource is then handed to the
        // frame animation helper.
        starView.setImageResource(R.drawable.puzzlestar);
        replayButton = (ColorImageButton) findViewById(R.id.replay);
        closeButton = (ColorImageButton) findViewById(R.id.closed);

        replayButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The start and stop callbacks passed to the animation below do nothing.
        Runnable onAnimationStarted = new Runnable() {
            @Override
            public void run() {

            }
        };
        Runnable onAnimationStopped = new Runnable() {
            @Override
            public void run() {

            }
        };
        // Animates the star view from the puzzlestar drawable resource through
        // MyAnimationDrawable.
        MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.puzzlestar, starView,
                onAnimationStarted, onAnimationStopped);
        // The content text is shown in the title view.
        titleView.setText(content);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Dispatches on the view id. Any id other than close or replay is ignored.
        switch (v.getId()) {
            case R.id.closed:
                listener.onClose(v, this);
                break;
            case R.id.replay:
                listener.onReplay(v, this);
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Both methods receive the clicked view and this dialog, so the caller can dismiss it or
     * restart the puzzle.
     */
    public interface PuzzleListener {
        void onReplay(View v, BaseDialog dialog);
        void onClose(View v, BaseDialog dialog);
    }
}
