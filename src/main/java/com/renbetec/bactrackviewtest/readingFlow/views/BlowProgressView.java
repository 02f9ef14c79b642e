/*
 * Shows blow progress as a row of ImageView lights held as children. showBlowLights resets the row
 * so only the first light is lit and makes the view fully visible and opaque, then setBlowLights
 * lights children in order as progress grows.
 */
package com.renbetec.bactrackviewtest.readingFlow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BlowProgressView extends RelativeLayout {
    private static final String TAG = BlowProgressView.class.getSimpleName();
    private static final int BLOW_LIGHTS_TIMER_INTERVAL = 200;


    private long mBlowBeginTime = 0;
    private long mBlowLength = 0;

    public BlowProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The black fill is painted first; children are drawn after onDraw, so the lights sit on
        // top of it.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        super.onDraw(canvas);

    }

    public void showBlowLights() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setVisibility(INVISIBLE);
        }
        getChildAt(0).setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        setAlpha(1.0f);
    }

    public void setBlowLights(float progress) {

        // Rounds to the nearest count: five children at progress 0.5 give 3, so children 0 to 3
        // show, and progress 0 still shows child 0.
        int visibleLights = (int) (progress * getChildCount() + 0.5f);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i > visibleLights ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void reset() {
    }

}
