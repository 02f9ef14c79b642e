/*
 * Draws a single round-capped stroked arc on a circle centred horizontally in the canvas, with its
 * sweep set by currentArcPosition and the subtracting flag. A SpinnerAnimation built with this
 * view is started whenever the view becomes visible and cancelled and detached when it is hidden.
 * setCurrentArcPosition toggles subtracting each time it receives exactly zero and then requests a
 * redraw, so the arc alternates between growing and shrinking.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.util.Conversions;
import com.renbetec.bactrackviewtest.utils.SpinnerAnimation;

/**
 * Custom view that displays a spinner animation
 */
public class SpinnerView extends View {

    private static final String TAG = SpinnerView.class.getSimpleName();

    private Context mContext;
    private RectF rect;

    private int foregroundColor;
    private int backgroundColor;

    private Paint foregroundPaint;
    private Paint backgroundPaint;

    /**
     * Fraction of a full turn used for the sweep.
     */
    public float currentArcPosition = 1f;
    public boolean subtracting = false;

    private SpinnerAnimation spinnerAnimation;

    public SpinnerView(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupView();
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setupView();
    }

    private String foregroundColorText;

    /**
     * Parses foregroundColorText when set. It falls back to the BACWhite resource when that text
     * is null or Color.parseColor throws on it.
     */
    public void setupView() {

        if (foregroundColorText != null) {
            try {
                foregroundColor = Color.parseColor(foregroundColorText);
            } catch (Exception ex) {
                ex.printStackTrace();
                foregroundColor = mContext.getResources().getColor(R.color.BACWhite);
            }
        } else {
            foregroundColor = mContext.getResources().getColor(R.color.BACWhite);
        }
        backgroundColor = mContext.getResources().getColor(R.color.BACSky);

        foregroundPaint = new Paint();
        foregroundPaint.setColor(foregroundColor);
        foregroundPaint.setAntiAlias(true);
        // The 3dp stroke width is converted to pixels so the line keeps the same physical
        // thickness across screen densities.
        foregroundPaint.setStrokeWidth(Conversions.convertDpToPixel(3, mContext));
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
        foregroundPaint.setStyle(Paint.Style.STROKE);

        rect = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getWidth() / 2;
        // Sizes are taken from the canvas width. For example, a width of 300 gives a centre at
        // 150, a radius of 100 and a bounding rect from 50 to 250.
        int circleRadius = canvas.getWidth() / 3;

        rect.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius);
        // Starts at -90 degrees, the top. When growing, the sweep is 360 times the position. When
        // subtracting, it is -360 plus 360 times the position, so 0.25 gives -270, a
        // counter-clockwise arc that shrinks to nothing at 1.
        canvas.drawArc(rect, -90, subtracting ? ((-360f + 360f * currentArcPosition)) : (360f * currentArcPosition), false, foregroundPaint);

    }

    public float getCurrentArcPosition() {
        return currentArcPosition;
    }

    public void setCurrentArcPosition(float currentArcPosition) {
        // An exact zero flips the direction before the value is stored.
        if (currentArcPosition == 0) {
            subtracting = !subtracting;
        }

        this.currentArcPosition = currentArcPosition;
        invalidate();
    }

    public void setSubtracting(boolean subtracting) {
        this.subtracting = subtracting;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            Log.d(TAG, "visibility changed to visible");
            startSpinnerAnimation();
        } else {
            Log.d(TAG, "visibility changed to not visible");
            clearSpinnerAnimation();
        }
    }

    public void startSpinnerAnimation() {
        if (getAnimation() != null) {
            clearAnimation();
        }
        // Each start begins in subtracting mode.
        this.setSubtracting(true);
        spinnerAnimation = new SpinnerAnimation(this);
        spinnerAnimation.setDuration(1000);
        // Repeats forever with a one-second cycle until clearSpinnerAnimation or a visibility
        // change stops it.
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        this.startAnimation(spinnerAnimation);
    }

    public void clearSpinnerAnimation() {
        if (spinnerAnimation != null) {
            // Cancels before detaching, so the running animation stops.
            spinnerAnimation.cancel();
        }
        this.setAnimation(null);
        this.clearAnimation();
    }
}
