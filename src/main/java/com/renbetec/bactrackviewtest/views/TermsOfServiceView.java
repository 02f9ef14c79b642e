/*
 * Layout container that adds only the XML-inflation constructor to RelativeLayout.
 */
package com.renbetec.bactrackviewtest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TermsOfServiceView extends RelativeLayout {

    public TermsOfServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
