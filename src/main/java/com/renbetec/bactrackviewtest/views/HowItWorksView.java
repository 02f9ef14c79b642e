/*
 * A FrameLayout with a single inflation constructor; it adds nothing to FrameLayout's layout or
 * drawing.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HowItWorksView extends FrameLayout {

    public HowItWorksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
