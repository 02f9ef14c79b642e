/*
 * Shows a battery icon with zero to three filled bars drawn over it, chosen by
 * currentBatteryLevel. setBatteryLevel stores the level and invalidates the view. onDraw then
 * picks the red or the normal background drawable and draws that many bars, using red paint only
 * for the critical level. Bar sizes come from the canvas width on a 22-unit grid.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.renbetec.bactrackviewtest.R;

public class BatteryLevelView extends AppCompatImageView {
    private static final String TAG = BatteryLevelView.class.getSimpleName();
    private Paint regularPaint;
    private Paint lowPaint;
    private Context mContext;

    public static final int criticalBatteryLevel = 0;
    public static final int lowBatteryLevel = 1;
    public static final int mediumBatteryLevel = 2;
    public static final int highBatteryLevel = 3;

    /**
     * Starts at the high level; values outside 0 to 3 draw no bars and leave the background as it
     * was.
     */
    public int currentBatteryLevel = highBatteryLevel;

    public BatteryLevelView(Context context) {
        super(context);
        setup(context);
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public BatteryLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        mContext = context;

        regularPaint = new Paint();
        regularPaint.setColor(getResources().getColor(R.color.BACNavy));
        regularPaint.setAntiAlias(true);
        regularPaint.setStyle(Paint.Style.FILL);

        lowPaint = new Paint();
        lowPaint.setColor(getResources().getColor(R.color.BACRed));
        lowPaint.setAntiAlias(true);
        lowPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();

        // Each button is based off of the size of the icon drawable
        // which is 22x22 units
        int unitWidth = canvasWidth / 22;
        // Seven units go to gaps and margins and the rest is split among three bars. A width of 88
        // gives a unit of 4, a bar width of 20 and an offset of 8; widths under 22 give a unit of
        // 0.
        int wideness = (canvasWidth - (unitWidth * (3 + 2 + 2))) / 3;
        int horizontalOffset = unitWidth * 2;

        int top = horizontalOffset;
        int left = horizontalOffset;
        int right = top + wideness;
        // A height of 88 gives a bottom of 80, so bars run from y 8 to 80; top and left both equal
        // the offset, so each drawRect call starts at (8, 8).
        int bottom = top + canvasHeight - (4 * unitWidth);


        if (currentBatteryLevel == criticalBatteryLevel) {
            setBackground(getResources().getDrawable(R.drawable.icn_battery_level_red));
            canvas.drawRect(top, left, right, bottom, lowPaint);

        } else if (currentBatteryLevel == lowBatteryLevel) {
            setBackground(getResources().getDrawable(R.drawable.icn_battery_level));
            canvas.drawRect(top, left, right, bottom, regularPaint);

        } else if (currentBatteryLevel == mediumBatteryLevel) {
            setBackground(getResources().getDrawable(R.drawable.icn_battery_level));
            canvas.drawRect(top, left, right, bottom, regularPaint);
            // Each further bar shifts right by one unit plus one bar width, which is 24 in the
            // example, giving x spans of 8–28, 32–52 and 56–76.
            canvas.drawRect(top + unitWidth + wideness, left, right + unitWidth + wideness, bottom, regularPaint);
        } else if (currentBatteryLevel == highBatteryLevel) {
            setBackground(getResources().getDrawable(R.drawable.icn_battery_level));
            canvas.drawRect(top, left, right, bottom, regularPaint);
            canvas.drawRect(top + unitWidth + wideness, left, right + unitWidth + wideness, bottom, regularPaint);
            canvas.drawRect(top + 2*(unitWidth + wideness), left, right + 2*(unitWidth + wideness), bottom, regularPaint);
        }
    }

    public void setBatteryLevel(int batteryLevel) {
        // The invalidate call is what makes onDraw run again with the new level.
        currentBatteryLevel = batteryLevel;
        invalidate();
    }
}
