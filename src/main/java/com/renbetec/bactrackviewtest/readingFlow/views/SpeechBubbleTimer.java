/*
 * Draws a speech bubble, a filled circle with a triangular tail down to the bottom edge, with a
 * timer ring inside it. Two PieViews are children: a timer pie whose wedge follows setTimerAngle,
 * and a smaller center pie added after it, drawn on top with no wedge in the bubble color, so only
 * a ring of the timer shows. onMeasure sizes and places both pies from the width on every pass,
 * and setSpeechBubbleColor keeps the bubble and the center pie the same color.
 */
package com.renbetec.bactrackviewtest.readingFlow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renbetec.bactrackviewtest.views.PieView;

public class SpeechBubbleTimer extends RelativeLayout {


    private Paint mPaint;
    private PieView mTimerPie;
    private PieView mCenterPie;
    static final float bubbleMargin = 0.113f;

    public SpeechBubbleTimer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // A ViewGroup skips onDraw by default; clearing this flag lets the bubble be painted.
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mTimerPie = new PieView(context, attributeSet);
        this.addView(mTimerPie);

        mCenterPie = new PieView(context, attributeSet);
        mCenterPie.setPieStartAngle(360);
        this.addView(mCenterPie);

    }

    public void setSpeechBubbleColor(int color) {
        mPaint.setColor(color);
        this.invalidate();

        mCenterPie.setPieFillColor(color);
        mCenterPie.setPieBackgroundColor(color);
    }

    public void setTimerFillColor(int color) {
        mTimerPie.setPieFillColor(color);
    }


    public void setTimerBackgroundColor(int color) {
        mTimerPie.setPieBackgroundColor(color);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float w = View.MeasureSpec.getSize(widthMeasureSpec);

        // With w = 1000 the timer pie is 548 px at (226, 226) and the center pie is 322 px at
        // (339, 339); both are centered on (500, 500), leaving a 113 px ring.
        int pieViewSize = (int) (w * .548f);

        RelativeLayout.LayoutParams pieViewParams = (RelativeLayout.LayoutParams) mTimerPie.getLayoutParams();

        pieViewParams.height = pieViewSize;
        pieViewParams.width = pieViewSize;
        mTimerPie.setLayoutParams(pieViewParams);

        mTimerPie.setX(w * (bubbleMargin * 2f));
        mTimerPie.setY(w * (bubbleMargin * 2f));

        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) mCenterPie.getLayoutParams();
        centerParams.height = (int) (pieViewSize - (w * .226f));
        centerParams.width = centerParams.height;
        mCenterPie.setLayoutParams(centerParams);

        mCenterPie.setX(w * .339f);
        mCenterPie.setY(w * .339f);


        // The layout params are set before super so the children are measured at their new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = this.getWidth() / 2f;
        float centerY = this.getHeight() / 2f;
        // A 1000 px square view with no padding gives radius 387, so the circle spans 113 to 887,
        // the same margin as bubbleMargin times the width.
        float radius = (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom())
                * .774f
                / 2f;



        canvas.drawCircle(centerX, centerY, radius, mPaint);

        // The tail's base runs along the horizontal diameter and is 2r/√3 wide; r = 100 gives
        // halfBase of about 57.7.
        float halfBase = radius / (float) Math.sqrt(3);

        Path speechBubbleTail = new Path();
        speechBubbleTail.moveTo(centerX - halfBase, centerY);
        speechBubbleTail.lineTo(centerX, this.getHeight());
        speechBubbleTail.lineTo(centerX + halfBase, centerY);
        speechBubbleTail.close();

        canvas.drawPath(speechBubbleTail, mPaint);

    }

    public void setTimerAngle(float angle) {
        mTimerPie.setPieStartAngle(angle);
    }

    public float getTimerAngle() {
        return mTimerPie.getPieStartAngle();
    }


}
