/*
 * An Animation that drives BluetoothSpinnerView: on each frame it passes the interpolated progress
 * to setCurrentArcPosition, which redraws the arc. The Transformation is left unchanged, so the
 * view is not moved or scaled.
 */
package com.renbetec.bactrackviewtest.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renbetec.bactrackviewtest.views.BluetoothSpinnerView;

public class BluetoothSpinnerAnimation extends Animation {

    private BluetoothSpinnerView view;
    private static final String TAG = BluetoothSpinnerAnimation.class.getSimpleName();


    public BluetoothSpinnerAnimation(BluetoothSpinnerView view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setCurrentArcPosition(interpolatedTime);
    }
}
