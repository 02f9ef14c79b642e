/*
 * Draws a circular spinner: a full 4 dp ring in the background color with a 1 dp arc in the
 * foreground color whose sweep follows currentArcPosition. Becoming visible starts a
 * BluetoothSpinnerAnimation that feeds progress into setCurrentArcPosition every frame and repeats
 * each second without end; becoming hidden cancels it. The subtracting flag, flipped whenever
 * progress arrives as exactly 0, shifts the sweep by a full negative turn.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.util.Conversions;
import com.renbetec.bactrackviewtest.utils.BluetoothSpinnerAnimation;

public class BluetoothSpinnerView extends View {

    private RectF rect;
    private Paint foregroundPaint;
    private Paint backgroundPaint;
    public float currentArcPosition = 1.0f;
    private BluetoothSpinnerAnimation spinnerAnimation;

    private int foregroundColor;
    private int backgroundColor;

    private Context mContext;
    private static final String TAG = BluetoothSpinnerView.class.getSimpleName();

    public boolean subtracting = false;

    public BluetoothSpinnerView(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    public BluetoothSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupView();
    }

    public BluetoothSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setupView();
    }

    public void setupView() {
        foregroundColor = mContext.getResources().getColor(R.color.BACWhite);
        backgroundColor = mContext.getResources().getColor(R.color.BACSky);

        foregroundPaint = new Paint();
        foregroundPaint.setColor(foregroundColor);
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStrokeWidth(Conversions.convertDpToPixel(1, mContext));
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
        foregroundPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(Conversions.convertDpToPixel(4, mContext));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        rect = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getWidth();

        // Both dimensions come from the canvas width, so rect is a square centered at (width/2,
        // width/2); a width of 100 gives radius 49 and a rect from 1 to 99.
        int radius = (canvas.getWidth() / 2) - 1;
        rect.set((width / 2) - radius, (height / 2) - radius, (width / 2) + radius, (height / 2) + radius );

        // Draw background always full 360
        canvas.drawArc(rect, 0, 360, false, backgroundPaint);

        // Draw foreground as currentArcPosition determines
        float startAngle = (subtracting) ? -360.0f:0.0f;
        // A start of -90 puts the arc's start at twelve o'clock. Progress 0.25 gives a sweep of
        // 90, or -270 while subtracting.
        float sweepAngle = startAngle + (currentArcPosition * 360.0f);

        canvas.drawArc(rect, -90, sweepAngle, false, foregroundPaint);
    }

    public float getCurrentArcPosition() {
        return currentArcPosition;
    }

    public void setCurrentArcPosition(float percentFull) {
        // Only an exact 0 toggles subtracting, so repeated zeros keep flipping it; any other value
        // just sets the arc and requests a redraw.
        if (percentFull == 0) {
            subtracting = !subtracting;
        }
        currentArcPosition = percentFull;
        invalidate();
    }

    public void setSubtracting(boolean substract) {
        subtracting = substract;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be this view or an ancestor. VISIBLE starts a fresh animation, and
        // INVISIBLE or GONE cancel it so no frames run while the view is hidden.
        if (visibility == VISIBLE) {
            Log.d(TAG, "visibility changed to visible");
            startSpinnerAnimation();
        } else {
            Log.d(TAG, "visibility changed to not visible");
            clearSpinnerAnimation();
        }
    }

    public void startSpinnerAnimation() {
        // Clears any attached animation first, so only one animation drives the arc.
        if (getAnimation() != null) {
            clearAnimation();
        }

        // Subtracting is reset to true before each start, so every run begins from the same state.
        setSubtracting(true);

        spinnerAnimation = new BluetoothSpinnerAnimation(this);
        spinnerAnimation.setDuration(1000L);
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        startAnimation(spinnerAnimation);
    }

    public void clearSpinnerAnimation() {
        if (spinnerAnimation != null) {
            spinnerAnimation.cancel();
        }
        // Detaches the animation from the view after cancelling it.
        setAnimation(null);
        clearAnimation();
    }
}
