/*
 * A RelativeLayout subclass that adds no state or drawing; its onLayout override passes the same
 * bounds straight to RelativeLayout, so children are placed exactly as the superclass would place
 * them.
 */
package com.renbetec.bactrackviewtest.readingFlow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TakeReadingFragmentView extends RelativeLayout {

    public TakeReadingFragmentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setBlowWorkflowVerticalPosition(float initialBlowViewHeight, boolean animate) {

    }


}
