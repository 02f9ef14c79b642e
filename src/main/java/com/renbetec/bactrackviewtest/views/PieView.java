/*
 * Draws a pie: a full background circle with a filled wedge on top whose size is set by
 * mPieStartAngle. The wedge starts that many degrees clockwise from twelve o'clock and ends back
 * at the top, so 0 draws a full disc and 360 shows only the background. The bounds start as a 200
 * px square and are reset to the view size minus padding on each size change.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieView extends View {


    Paint mPiePaint;
    Paint mPieBackgroundPaint;
    RectF mPieBounds;
    float mPieStartAngle;
    float pieBorderWidth;
    float pieInnerBorderWidth;

    public PieView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init();
    }

    /**
     * Bounds set here are replaced by the next onSizeChanged call.
     */
    public void SetPieBounds(RectF rect) {
        mPieBounds = rect;
        invalidate();
    }

    public float getPieStartAngle() {
        return mPieStartAngle;
    }

    public void setPieStartAngle(float angle) {
        mPieStartAngle = angle;
        invalidate();
    }


    private void init() {

        mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPiePaint.setStyle(Paint.Style.FILL);
       mPiePaint.setARGB(255, 236, 178, 43);

        mPieBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPieBackgroundPaint.setStyle(Paint.Style.FILL);
        mPieBackgroundPaint.setColor(Color.WHITE);

        mPieBounds = new RectF(0, 0, 200, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background
        canvas.drawArc(mPieBounds, 0, 360, false, mPieBackgroundPaint);

        // An angle of 90 starts the wedge at three o'clock (0 degrees) and sweeps 270 back to the
        // top; useCenter set to true makes it a wedge rather than a bare arc.
        canvas.drawArc(mPieBounds, mPieStartAngle - 90, 360-mPieStartAngle, true, mPiePaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        mPieBounds = new RectF(0 + getPaddingLeft(),
                0 + getPaddingTop(),
                width - getPaddingRight(),
                height - getPaddingBottom());
    }

    public void setPieBorderWidth(float width) {
        pieBorderWidth = width;
    }

    public void setPieInnerBorderWidth(float width) {
        pieInnerBorderWidth = width;
    }


    public void setPieFillColor(int color) {
        mPiePaint.setColor(color);
        invalidate();
    }

    public void setPieBackgroundColor(int color) {
        mPieBackgroundPaint.setColor(color);
        invalidate();
    }
}
