/*
 * A two-wheel time picker with hours 00 to 23 and minutes 00 to 59. Each wheel's onSelect stores
 * the chosen string. Confirm joins the two strings as "HH:mm", passes the result to the listener
 * and dismisses. An initial time set before show() picks the starting wheel positions; otherwise
 * the picker starts at 21:00.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.utils.view.PickerView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog extends BaseDialog {

    TimePickerListener listener;
    List<String> hours = new ArrayList<String>();
    List<String> minutes = new ArrayList<String>();
    String selectedHour;
    String selectedMinute;
    private PickerView hourPicker;
    private PickerView minutePicker;
    private ImageView confirmButton;
    private Context context;
    private String initialTime;
    /**
     * Stays null until setInitialTime runs. Once set, it holds the hour text in [0] and the minute
     * text in [1].
     */
    String[] parts;

    public TimePickerDialog(@NonNull Context context, TimePickerListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Expects "hour:minute" text. It is split here and parsed only in onCreate.
     */
    public void setInitialTime(String initialTime) {
        this.initialTime = initialTime;
        parts = initialTime.split(":");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timepicker);
        // Back presses and outside taps are ignored, so confirm is the only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        hourPicker = findViewById(R.id.hour);
        minutePicker = findViewById(R.id.minute);
        confirmButton = findViewById(R.id.dialog_confirm);

        // Labels are zero-padded, and index i holds the value i; for example, index 7 is "07". The
        // parsed time below relies on this to work as a list index.
        for (int i = 0; i < 24; i++) {
            if (i < 10)
                hours.add("0" + i);
            else
                hours.add("" + i);
        }
        for (int i = 0; i < 60; i++) {
            if (i < 10)
                minutes.add("0" + i);
            else
                minutes.add("" + i);
        }
        hourPicker.setData(hours);
        hourPicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectedHour = text;
            }
        });

        minutePicker.setData(minutes);
        minutePicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                selectedMinute = text;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                listener.onTimeSelected(selectedHour + ":" + selectedMinute);
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Seeded from the initial time (21:00 when none was set) so confirming without
        // scrolling returns it, zero-padded as the wheels give it ("7:5" gives "07:05").
        if (parts == null) setInitialTime("21:00");
        // The parsed numbers are used as indexes. The hour must be 0 to 23 and the minute 0 to 59,
        // or get throws; text that is not a number makes valueOf throw NumberFormatException.
        selectedHour = hours.get(Integer.valueOf(parts[0]));
        selectedMinute = minutes.get(Integer.valueOf(parts[1]));
        // Moves the wheels to the same positions as the seeded strings, so what is shown matches
        // what confirm returns.
        hourPicker.setSelected(Integer.valueOf(parts[0]));
        minutePicker.setSelected(Integer.valueOf(parts[1]));
    }

    public interface TimePickerListener {
        void onTimeSelected(String time);
    }
}
