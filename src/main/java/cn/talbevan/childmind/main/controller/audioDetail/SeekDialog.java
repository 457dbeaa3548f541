/*
 * Lets the user pick a sleep timer from 0 to MAX_MINUTES minutes and whether to stop after the
 * current chapter. onCreate builds the views and seeds the checkbox from PlayModeStore. Moving the
 * bar only rewrites the label, and nothing is stored until confirm. On confirm the checkbox goes
 * to PlayModeStore first, then the listener gets the bar's minutes. Every click dismisses the
 * dialog.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talbevan.childmind.R;

/**
 * The sleep-timer choice: a bar of minutes (0 = no timer) and the option to stop once the
 * current chapter ends. Confirm stores the option in PlayModeStore and hands the minutes to the
 * listener, which passes them to MusicService.startSleepTimer; cancel changes nothing.
 */
public class SeekDialog extends Dialog implements View.OnClickListener {

    public interface OnProgressChangeListener {
        void onResult(int progress);
    }

    /** Longest timer the bar offers, in minutes. */
    public static final int MAX_MINUTES = 90;

    /**
     * Optional; when it is null, confirm still stores the checkbox but the minutes go nowhere.
     */
    private OnProgressChangeListener listener;
    private TextView valueView;
    private SeekBar seekBar;
    private CheckBox stopAfterCurrentView;

    public SeekDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_seek);
        setCanceledOnTouchOutside(true);

        valueView = (TextView) findViewById(R.id.tvSeekValue);
        seekBar = (SeekBar) findViewById(R.id.sbSeek);
        stopAfterCurrentView = (CheckBox) findViewById(R.id.cbStopAfterCurrent);

        // The max is set before the progress, so the bar spans 0 to 90. Every open starts at 0,
        // not at a running timer, and the label is filled directly rather than waiting for a
        // change callback.
        seekBar.setMax(MAX_MINUTES);
        seekBar.setProgress(0);
        showValue(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // A stored mode of 1 means stop after the current chapter; any other value leaves the box
        // unchecked.
        stopAfterCurrentView.setChecked(PlayModeStore.getAutoSleepMode() == 1);

        findViewById(R.id.seek_cancel).setOnClickListener(this);
        findViewById(R.id.seek_confirm).setOnClickListener(this);
    }

    private void showValue(int minutes) {
        // Zero or below reads as no timer; for example, 30 shows "30分钟后停止播放".
        if (minutes <= 0) {
            valueView.setText("不定时关闭");
        } else {
            valueView.setText(minutes + "分钟后停止播放");
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons end here. Only confirm writes anything; cancel and any other registered
        // view just dismiss.
        if (v.getId() == R.id.seek_confirm) {
            PlayModeStore.setAutoSleepMode(stopAfterCurrentView.isChecked() ? 1 : 0);
            if (listener != null) {
                listener.onResult(seekBar.getProgress());
            }
        }
        dismiss();
    }
}
