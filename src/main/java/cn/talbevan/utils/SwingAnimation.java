/*
 * Rotates a view about a pivot. initialize turns the pivot description into pixels once the view
 * and parent sizes are known. applyTransformation then maps progress to an angle in three linear
 * pieces and sets a rotation matrix about that pivot.
 */
package cn.talbevan.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A swinging rotation about a pivot: from the start angle out to the middle angle, across to the
 * end angle and back to the start angle, so repeats join up.
 */
public class SwingAnimation extends Animation {
    private final float fromDegrees;
    private final float middleDegrees;
    private final float toDegrees;
    /**
     * Each pivot type is an Animation constant (absolute, or relative to the view or its parent)
     * that resolveSize applies to the matching value.
     */
    private final int pivotXType;
    private final float pivotXValue;
    private final int pivotYType;
    private final float pivotYValue;
    /**
     * Pixel pivot, valid only after initialize has run.
     */
    private float pivotX;
    private float pivotY;

    public SwingAnimation(float fromDegrees, float middleDegrees, float toDegrees,
                          int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        this.fromDegrees = fromDegrees;
        this.middleDegrees = middleDegrees;
        this.toDegrees = toDegrees;
        this.pivotXType = pivotXType;
        this.pivotXValue = pivotXValue;
        this.pivotYType = pivotYType;
        this.pivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees;
        // The first quarter goes from the start angle to the middle, the next half from the middle
        // to the end, and the last quarter back to the start. With angles 0, 10 and -10, at t=0.5
        // the angle is 10 + (-20)(0.25/0.5) = 0.
        if (interpolatedTime < 0.25f)
            degrees = fromDegrees + (middleDegrees - fromDegrees) * (interpolatedTime / 0.25f);
        else if (interpolatedTime < 0.75f)
            degrees = middleDegrees + (toDegrees - middleDegrees) * ((interpolatedTime - 0.25f) / 0.5f);
        else
            degrees = toDegrees + (fromDegrees - toDegrees) * ((interpolatedTime - 0.75f) / 0.25f);
        // The pivot is multiplied by the animation's scale factor so it stays in place when the
        // animation is drawn scaled.
        float scale = getScaleFactor();
        t.getMatrix().setRotate(degrees, pivotX * scale, pivotY * scale);
    }
}
