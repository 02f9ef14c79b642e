/*
 * An Animation that on each frame hands its interpolated progress to the given SpinnerView's
 * setCurrentArcPosition; the Transformation is left unchanged, so no matrix or alpha change is
 * applied.
 */
package com.renbetec.bactrackviewtest.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renbetec.bactrackviewtest.views.SpinnerView;

public class SpinnerAnimation extends Animation {

    private SpinnerView view;
    private static final String TAG = SpinnerAnimation.class.getSimpleName();


    public SpinnerAnimation(SpinnerView view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setCurrentArcPosition(interpolatedTime);
    }
}
