package com.renbetec.bactrackviewtest.models;

import android.app.Activity;
import android.util.Log;

import WellaFen.Exceptions.BluetoothLENotSupportedException;
import WellaFen.Exceptions.BluetoothNotEnabledException;
import WellaFen.Exceptions.LocationServicesNotEnabledException;
import WellaFen.WellaFenApi;
import WellaFen.WellaFenCallbacks;

/**
 * The one receiver of the breathalyzer's events. Each event is passed on to the screen that is
 * currently the status listener; with a null listener events are dropped.
 */
public class RenbeTecCallbackHandler implements WellaFenCallbacks {

    private static final String TAG = "RenbeTecCallbackHandler";

    private static RenbeTecCallbackHandler mInstance;

    private WellaFenApi mWellaFen;
    private RenbeTecStatusListener mListener;
    private String mConnectedDeviceName;

    public static RenbeTecCallbackHandler sharedRenbeTecHandler() {
        if (mInstance == null) {
            mInstance = new RenbeTecCallbackHandler();
        }
        return mInstance;
    }

    private RenbeTecCallbackHandler() {
    }

    /**
     * The device API is made once, with the application context. Until that succeeds every call
     * checks Bluetooth LE, Bluetooth and location services again and throws on the first problem.
     */
    public WellaFenApi getWellaFen(Activity activity) throws BluetoothLENotSupportedException,
            BluetoothNotEnabledException, LocationServicesNotEnabledException {
        if (mWellaFen == null) {
            mWellaFen = new WellaFenApi(activity.getApplicationContext(), this);
        }
        return mWellaFen;
    }

    public void setRenbeTecStatusListener(RenbeTecStatusListener listener) {
        mListener = listener;
    }

    /**
     * Name of the last device that connected, or null before any did.
     */
    public String getConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    @Override
    public void connected(String deviceName) {
        Log.d(TAG, "connected " + deviceName);
        mConnectedDeviceName = deviceName;
        if (mListener != null)
            mListener.connected(deviceName);
    }

    @Override
    public void batteryLevel(int level) {
        if (mListener != null)
            mListener.batteryLevel(level);
    }

    @Override
    public void countdown(int secondsLeft) {
        if (mListener != null)
            mListener.countdown(secondsLeft);
    }

    @Override
    public void blowNow() {
        if (mListener != null)
            mListener.blowNow();
    }

    @Override
    public void blowProgress(float progress) {
        if (mListener != null)
            mListener.blowProgress(progress);
    }

    @Override
    public void analyzing() {
        if (mListener != null)
            mListener.analyzing();
    }

    @Override
    public void results(float bac) {
        Log.d(TAG, "results " + bac);
        if (mListener != null)
            mListener.results(bac);
    }

    @Override
    public void error(String message) {
        Log.d(TAG, "error " + message);
        if (mListener != null)
            mListener.error(message);
    }

    /**
     * Implemented by the reading screens; calls come on the main thread.
     */
    public interface RenbeTecStatusListener {
        void connected(String deviceName);
        void batteryLevel(int level);
        void countdown(int secondsLeft);
        void blowNow();
        void blowProgress(float progress);
        void analyzing();
        void results(float bac);
        void error(String message);
    }
}
