/*
 * Lets the child's birthday be picked on three PickerView wheels. The year, month and day fields
 * hold the current choice and are shared by the wheel listeners, refreshDays and showBirthday.
 * Each year or month change rebuilds the day wheel for that month's length, and every change
 * rewrites the birthday text. confirmBirthday runs only once; it clears the first-install flag and
 * then calls HomePageActivity to store the date and close the guide. setBirthday works only after
 * onCreateView has created the wheels.
 */
package cn.talbevan.childmind.main.controller.root;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.model.data.SPF;
import cn.talbevan.utils.view.ColorButton;
import cn.talbevan.utils.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * First-install guide: asks the child's birthday on three wheels (year, month, day). Confirm
 * hands the date to HomePageActivity.onBirthConfirm, clears the first-install flag and closes
 * the guide through hideIntroduceFragment (which then shows the mask overlay).
 */
public class HomeIntroduceFragment extends Fragment {

    /** Set by HomePageActivity right after instantiating this fragment. */
    public HomePageActivity homePageActivity;

    PickerView yearPicker;
    PickerView monthPicker;
    PickerView dayPicker;
    TextView birthdayText;
    ColorButton confirmButton;

    /**
     * month runs from 1 to 12, as shown on the wheel; refreshDays converts it to Calendar's
     * 0-based month.
     */
    int year;
    int month;
    int day;
    /**
     * Set by the first confirm, and never reset for this fragment instance.
     */
    boolean confirmed;

    public HomeIntroduceFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment falls back to its activity when the field was not set beforehand, for
        // example when the system recreated the fragment; a reference already set is kept.
        if (homePageActivity == null && context instanceof HomePageActivity) {
            homePageActivity = (HomePageActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_introduce, container, false);
        // The guide covers the home page and takes every touch.
        root.setClickable(true);
        yearPicker = (PickerView) root.findViewById(R.id.introduce_year);
        monthPicker = (PickerView) root.findViewById(R.id.introduce_month);
        dayPicker = (PickerView) root.findViewById(R.id.introduce_day);
        birthdayText = (TextView) root.findViewById(R.id.introduce_birthday);
        confirmButton = (ColorButton) root.findViewById(R.id.introduce_confirm);

        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // A child up to 12 years old; the wheel starts at two years ago.
        year = thisYear - 2;
        month = 1;
        day = 1;

        List<String> years = new ArrayList<String>();
        // The wheel lists 13 years: if this year is Y, it runs from Y-12 to Y.
        for (int y = thisYear - 12; y <= thisYear; y++) {
            years.add(String.valueOf(y));
        }
        yearPicker.setData(years);
        yearPicker.setSelected(String.valueOf(year));
        yearPicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                year = Integer.parseInt(text);
                refreshDays();
            }
        });

        List<String> months = new ArrayList<String>();
        for (int m = 1; m <= 12; m++) {
            months.add(String.valueOf(m));
        }
        monthPicker.setData(months);
        monthPicker.setSelected(String.valueOf(month));
        monthPicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                month = Integer.parseInt(text);
                refreshDays();
            }
        });

        // The day wheel gets its data from refreshDays below, not here.
        dayPicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                day = Integer.parseInt(text);
                showBirthday();
            }
        });
        // Fills the day wheel for the starting month and shows the first birthday text.
        refreshDays();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBirthday();
            }
        });
        return root;
    }

    /** Day wheel for the chosen month (28 to 31 days); a day past the end moves to the last. */
    void refreshDays() {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, so only the year, month and day set next affect the month
        // length.
        c.clear();
        c.set(year, month - 1, 1);
        // February gives 28, or 29 in a leap year. A day of 31 chosen before moving to a 30-day
        // month becomes 30.
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day > days) {
            day = days;
        }
        List<String> dayList = new ArrayList<String>();
        for (int d = 1; d <= days; d++) {
            dayList.add(String.valueOf(d));
        }
        dayPicker.setData(dayList);
        dayPicker.setSelected(String.valueOf(day));
        showBirthday();
    }

    void showBirthday() {
        birthdayText.setText(year + "年" + month + "月" + day + "日");
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** Sets the wheels to this date (month 1-12), as a tap would. */
    public void setBirthday(int y, int m, int d) {
        // The date is not checked against the year wheel's range, and the day is cut to the
        // month's length by refreshDays.
        year = y;
        month = m;
        day = d;
        yearPicker.setSelected(String.valueOf(y));
        monthPicker.setSelected(String.valueOf(m));
        refreshDays();
    }

    public void confirmBirthday() {
        // A second tap during the closing fade does nothing.
        if (confirmed || homePageActivity == null) {
            return;
        }
        confirmed = true;
        // The first-install flag is cleared before the activity is told, so the guide is not shown
        // again even if the callbacks throw.
        SPF.setFirstInstall(false);
        homePageActivity.onBirthConfirm(year, month, day);
        homePageActivity.hideIntroduceFragment();
    }
}
