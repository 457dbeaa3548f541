/*
 * Draws a vertical wheel of strings around a selected index and lets the user drag it. moveLen
 * holds the drag offset under one row; each whole row moved changes currentSelected by one,
 * wrapping around the list. Each row's text size and opacity shrink with its distance from the
 * centre. On release the offset animates back to 0 and the listener gets the selected text;
 * setData and setSelected change the selection without calling the listener.
 */
package cn.talbevan.utils.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器: a vertical wheel of texts. The selected text sits in the middle, larger and
 * darker; the neighbours shrink and fade. Dragging moves the wheel (it wraps around at both
 * ends); on release it snaps to the nearest text and reports it through onSelectListener.
 */
public class PickerView extends View {

    /**
     * Called once per release of a drag, with the text selected at that moment.
     */
    public interface onSelectListener {
        void onSelect(String text);
    }

    /**
     * Rows never shrink below half of the size and opacity of the selected row.
     */
    private static final float SCALE_MIN = 0.5f;

    private final List<String> dataList = new ArrayList<String>();
    /**
     * Index into dataList; with an empty list it stays 0 and is never read.
     */
    private int currentSelected;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxTextSize;
    private float minTextSize;
    private int textColor = 0xFF333333;
    private float lastDownY;
    /** Offset of the wheel from the selected row, in px; positive moves the texts down. */
    private float moveLen;
    private ValueAnimator snapAnimator;
    private onSelectListener selectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        float density = getResources().getDisplayMetrics().density;
        // Text sizes are given in dp and turned into pixels here.
        maxTextSize = 24 * density;
        minTextSize = 12 * density;
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.selectListener = listener;
    }

    public void setData(List<String> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        // The list is copied and the middle text selected: 5 items select index 2, an empty list
        // index 0 (getSelectedText then returns null).
        currentSelected = dataList.size() / 2;
        moveLen = 0;
        invalidate();
    }

    /**
     * Selects the text at this index (no listener call). View's own setSelected(boolean) is a
     * different method.
     */
    public void setSelected(int selected) {
        // An index outside the list is ignored and the selection stays.
        if (selected < 0 || selected >= dataList.size()) {
            return;
        }
        currentSelected = selected;
        moveLen = 0;
        invalidate();
    }

    /** Selects the first text equal to this one. */
    public void setSelected(String text) {
        int index = dataList.indexOf(text);
        if (index >= 0) {
            setSelected(index);
        }
    }

    public String getSelectedText() {
        if (dataList.isEmpty()) return null;
        return dataList.get(currentSelected);
    }

    private float rowHeight() {
        // Rows are spaced at 1.6 times the largest text size.
        return maxTextSize * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is three times the largest text wide and five rows high, unless the
        // parent fixes it.
        int w = resolveSize((int) (maxTextSize * 3), widthMeasureSpec);
        int h = resolveSize((int) (rowHeight() * 5), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList.isEmpty()) return;
        int size = dataList.size();
        float centerY = getHeight() / 2f;
        float row = rowHeight();
        // Enough rows are drawn to cover half the height each way, plus one: a height of 5 rows
        // gives ceil(2.5) + 1 = 4.
        int visible = (int) Math.ceil(getHeight() / row / 2f) + 1;
        for (int i = -visible; i <= visible; i++) {
            // With 3 texts, size / 2 is 1, so only the rows at -1, 0 and 1 are drawn.
            if (Math.abs(i) > size / 2 && i != 0) {
                continue; // a short list does not show the same text twice
            }
            // Adding size before the second modulo keeps negative indices in range: selected 0 and
            // i = -1 in a list of 5 give 4.
            int index = ((currentSelected + i) % size + size) % size;
            float y = centerY + i * row + moveLen;
            float distance = Math.abs(y - centerY);
            // Scale falls linearly from 1 at the centre to 0 at the edge, held at SCALE_MIN: with
            // height 400, a row 100 px off centre gets 0.75.
            float scale = Math.max(SCALE_MIN, 1f - distance / (getHeight() / 2f));
            paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
            paint.setAlpha((int) (255 * scale));
            // The alpha is folded into the colour as well, since setColor replaces the paint's
            // alpha.
            paint.setColor(Color.argb((int) (255 * scale), Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting the middle of the font's top and bottom centres the text vertically on
            // y.
            float baseline = y - (fm.top + fm.bottom) / 2f;
            canvas.drawText(dataList.get(index), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data the touch is not consumed, so it goes to the views behind.
        if (dataList.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A snap still running is stopped, and the drag continues from the offset it had
                // reached.
                if (snapAnimator != null) {
                    snapAnimator.cancel();
                }
                lastDownY = event.getY();
                if (getParent() != null) {
                    // A scrolling parent must not take the vertical drag away from the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveLen += event.getY() - lastDownY;
                lastDownY = event.getY();
                float row = rowHeight();
                // Whole rows moved change the selected index; the rest stays as offset.
                while (moveLen > row / 2) {
                    moveLen -= row;
                    currentSelected = (currentSelected - 1 + dataList.size()) % dataList.size();
                }
                while (moveLen < -row / 2) {
                    moveLen += row;
                    currentSelected = (currentSelected + 1) % dataList.size();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps and reports the selection just like a release.
                snapBack();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void snapBack() {
        // The animation starts from the current offset under half a row, so the wheel settles on
        // the row that is already selected.
        snapAnimator = ValueAnimator.ofFloat(moveLen, 0f);
        snapAnimator.setDuration(150);
        snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveLen = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        snapAnimator.start();
        // The listener is called as soon as the snap starts, not when it ends; the index is
        // already final.
        performSelect();
    }

    private void performSelect() {
        if (selectListener != null && !dataList.isEmpty()) {
            selectListener.onSelect(dataList.get(currentSelected));
        }
    }
}
