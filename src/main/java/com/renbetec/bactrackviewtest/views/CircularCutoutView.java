/*
 * Draws its image, then covers everything outside a circle in white, so the image shows only
 * through a round hole. setCircle supplies the circle; until it is called, only the image is
 * drawn.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.renbetec.bactrackviewtest.R;

public class CircularCutoutView extends AppCompatImageView {

    private RectF mCircleRect;

    public CircularCutoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircle(RectF rect) {
        mCircleRect = rect;
        // postInvalidate may be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCircleRect != null) {
            Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Path path = new Path();

            path.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CCW);
            path.addCircle(mCircleRect.centerX(), mCircleRect.centerY(), mCircleRect.width()/2, Path.Direction.CCW);

            // Points inside both the rectangle and the circle are crossed twice and left unfilled,
            // which makes the hole; the circle's radius is half the rect's width.
            path.setFillType(Path.FillType.EVEN_ODD);
            whitePaint.setColor(getResources().getColor(R.color.BACWhite));

            canvas.drawPath(path, whitePaint);
        }
    }

}
