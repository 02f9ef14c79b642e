/*
 * Runs the blowing stage of a breath test, with the breathalyzer's events and the front camera
 * working together. Creating the view makes this fragment the shared handler's status listener and
 * asks the device API for a countdown. From then on the device drives the screen through
 * countdown, blowNow, blowProgress, analyzing, results and error. Recording starts at blowNow and
 * ends at results, error, reset or pause. The camera follows the fragment lifecycle: onResume
 * starts a background thread and opens the camera once a surface exists, and onPause stops
 * recording, closes the camera and joins the thread.
 */
package com.renbetec.bactrackviewtest.readingFlow.fragments;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.Media.Camera;
import com.renbetec.bactrackviewtest.Media.CameraOne;
import com.renbetec.bactrackviewtest.Media.CameraTwo;
import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.RenbeTecCallbackHandler;
import com.renbetec.bactrackviewtest.readingFlow.views.BlowProgressView;
import com.renbetec.bactrackviewtest.readingFlow.views.SpeechBubbleTimer;
import com.renbetec.bactrackviewtest.views.BatteryLevelView;

import java.io.File;

import WellaFen.Exceptions.BluetoothLENotSupportedException;
import WellaFen.Exceptions.BluetoothNotEnabledException;
import WellaFen.Exceptions.LocationServicesNotEnabledException;
import WellaFen.WellaFenApi;

/**
 * Second stage of a breath test: the device counts down, the user blows while the front camera
 * records, and the result goes to the results screen with the video.
 */
public class BACTestFragment extends Fragment implements Camera.OnCameraInteraction,
        RenbeTecCallbackHandler.RenbeTecStatusListener {

    private static final String TAG = "BACTestFragment";
    private static final String ARG_DEVICE_ID = "renbetec.device_id";

    private OnFragmentInteractionListener mListener;
    /**
     * Read from the arguments in onCreate and passed unchanged to showResultsFragment.
     */
    private String mDeviceId;
    /**
     * Set by startCountdown; stays null if the device API could not be had, which is why
     * cancelReading checks it.
     */
    private WellaFenApi mWellaFen;

    private TextureView mTextureView;
    private SpeechBubbleTimer mSpeechBubbleTimer;
    private TextView mCountdownTextView;
    private BlowProgressView mBlowProgressView;
    private BatteryLevelView mBatteryLevelView;
    private TextView mStatusTextView;

    /**
     * Exists only between onResume and onPause; the camera gets its handler through
     * getBackgroundHandler.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Camera mCamera;
    /**
     * -1 means no size is known yet; the first size seen is kept, and later size changes only
     * reach configureTransform.
     */
    private int mSurfaceWidth = -1, mSurfaceHeight = -1;
    /**
     * First countdown value of the current reading; 0 until the countdown starts.
     */
    private int mCountdownTotal = 0;
    /**
     * True only from a blowNow that produced an output file until stopRecording, so the recorder
     * is never stopped or released twice.
     */
    private boolean mRecording = false;

    public BACTestFragment() {
        // Required empty public constructor
    }

    /**
     * The device id goes into the arguments rather than a field, so a fragment the system
     * recreates still has it in onCreate.
     */
    public static BACTestFragment newInstance(String deviceId) {
        BACTestFragment fragment = new BACTestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance; with no arguments this line throws.
        mDeviceId = getArguments().getString(ARG_DEVICE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bactest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSpeechBubbleTimer = view.findViewById(R.id.bactest_speech_bubble_timer);
        mCountdownTextView = view.findViewById(R.id.bactest_countdown_text);
        mBlowProgressView = view.findViewById(R.id.bactest_blow_progress_view);
        mBatteryLevelView = view.findViewById(R.id.bactest_battery_level_view);
        mStatusTextView = view.findViewById(R.id.bactest_status_text);

        mSpeechBubbleTimer.setSpeechBubbleColor(getResources().getColor(R.color.BACWhite));
        mSpeechBubbleTimer.setTimerFillColor(getResources().getColor(R.color.BACSky));
        mSpeechBubbleTimer.setTimerBackgroundColor(getResources().getColor(R.color.BACNavy));

        // As on the photo screen: CameraTwo with the AutoFitTextureView from Lollipop on, else
        // CameraOne with the plain TextureView. The unused view takes no room.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mTextureView = view.findViewById(R.id.bactest_auto_fit_texture_view);
            view.findViewById(R.id.bactest_texture_view).setVisibility(View.GONE);
            mCamera = new CameraTwo<>(this);
        } else {
            mTextureView = view.findViewById(R.id.bactest_texture_view);
            view.findViewById(R.id.bactest_auto_fit_texture_view).setVisibility(View.GONE);
            mCamera = new CameraOne(this, this);
        }
        // Set here as well as in onResume, so a surface that becomes available before resume still
        // opens the camera.
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        // Registered before startCountdown because the handler drops events while no listener is
        // set, and the first countdown event would be lost. Registering replaces any screen that
        // was listening before.
        RenbeTecCallbackHandler.sharedRenbeTecHandler().setRenbeTecStatusListener(this);
        startCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started before any camera opening, since the camera posts its work to this thread's
        // handler.
        startBackgroundThread();
        // An existing surface gets no new onSurfaceTextureAvailable, so the camera opens here.
        if (mTextureView.isAvailable()) {
            // Closes any camera still held before opening it again for the existing surface.
            mCamera.closeCamera();
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            // Fills in the size only if the surface listener has not already recorded one.
            if (mSurfaceWidth == -1)
                mSurfaceWidth = mTextureView.getWidth();
            if (mSurfaceHeight == -1)
                mSurfaceHeight = mTextureView.getHeight();
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // A recording cannot outlive the camera; what was recorded so far is kept.
        stopRecording();
        // Closed before the background thread stops, so camera work posted to that thread can
        // still finish.
        mCamera.closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Asks the connected device for a new reading. If the device API cannot be had, the pre-test
     * screen comes back and names the problem.
     */
    private void startCountdown() {
        // Runs first, so the screen is back in its ready state even on the failure path below.
        resetViewAndProgressTimers();
        try {
            mWellaFen = RenbeTecCallbackHandler.sharedRenbeTecHandler().getWellaFen(getActivity());
        } catch (BluetoothLENotSupportedException | BluetoothNotEnabledException | LocationServicesNotEnabledException e) {
            Log.d(TAG, "device unavailable: " + e.getMessage());
            // The hosting activity shows the pre-test screen again; the exception message is only
            // logged.
            mListener.removeBACTestFragment();
            return;
        }
        // Results come back asynchronously through the status listener methods below.
        mWellaFen.startCountdown();
    }

    /**
     * Restarts the countdown, as after the activity resumed. Does nothing before the view exists,
     * since creating the view starts the countdown.
     */
    public void reset() {
        if (getView() == null)
            return;
        Log.d(TAG, "reset");
        stopRecording();
        startCountdown();
    }

    /**
     * Back to the state before the countdown: full timer, no blow lights.
     */
    public void resetViewAndProgressTimers() {
        // The status text view is bound in onViewCreated, so null means no views exist yet.
        if (mStatusTextView == null)
            return;
        // With the total back at 0, the next countdown event is taken as the first value again.
        mCountdownTotal = 0;
        mSpeechBubbleTimer.setTimerAngle(0);
        mSpeechBubbleTimer.setVisibility(View.VISIBLE);
        mCountdownTextView.setText("");
        mBlowProgressView.reset();
        mBlowProgressView.setVisibility(View.INVISIBLE);
        mStatusTextView.setText(R.string.reading_get_ready);
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        resetViewAndProgressTimers();
    }

    /**
     * Abandons the reading: the recording is stopped and discarded and the device disconnected.
     * The camera closes when the fragment is removed.
     */
    public void cancelReading() {
        Log.d(TAG, "cancelReading");
        discardRecording();
        if (mWellaFen != null)
            mWellaFen.disconnect();
    }

    /**
     * Stops a running recording and frees the recorder; returns whether one was running.
     */
    private boolean stopRecording() {
        // Returns false when nothing was recording, so discardRecording deletes no file.
        if (!mRecording)
            return false;
        mRecording = false;
        // The recorder is stopped before it is released; releasing first would leave the stop call
        // nothing to act on.
        mCamera.stopIfNeeded();
        mCamera.releaseMediaRecorder();
        return true;
    }

    /**
     * Stops a running recording and deletes what it wrote.
     */
    private void discardRecording() {
        if (stopRecording()) {
            mCamera.getOutputFile().delete();
        }
    }

    private void openCamera() {
        // Leaves the camera alone while the activity reports it in use elsewhere.
        if (((MainActivity) getActivity()).isCameraInUse())
            return;
        mCamera.prepareCamera("front");
    }

    // Device events, through RenbeTecCallbackHandler

    @Override
    public void connected(String deviceName) {
    }

    @Override
    public void batteryLevel(int level) {
        mBatteryLevelView.setBatteryLevel(level);
    }

    @Override
    public void countdown(int secondsLeft) {
        // Only the first event of a reading sets the total, for example 5, so later values 4, 3,
        // 2, 1 are measured against it.
        if (mCountdownTotal == 0)
            mCountdownTotal = secondsLeft;
        // The timer empties clockwise: 0 degrees at the first second, 288 at the last of five.
        mSpeechBubbleTimer.setTimerAngle(360f * (mCountdownTotal - secondsLeft) / mCountdownTotal);
        mCountdownTextView.setText(Integer.toString(secondsLeft));
    }

    @Override
    public void blowNow() {
        mSpeechBubbleTimer.setVisibility(View.INVISIBLE);
        mBlowProgressView.showBlowLights();
        mStatusTextView.setText(R.string.reading_blow_now);
        // Recording covers only the blowing phase, not the countdown.
        mCamera.startRecordingVideo();
        // No output file means the camera was not open and nothing records.
        mRecording = mCamera.getOutputFile() != null;
    }

    @Override
    public void blowProgress(float progress) {
        mBlowProgressView.setBlowLights(progress);
    }

    @Override
    public void analyzing() {
        mStatusTextView.setText(R.string.reading_analyzing);
    }

    @Override
    public void results(float bac) {
        Log.d(TAG, "results " + bac);
        // Stopped before the file is read, so the results screen gets a finished recording.
        stopRecording();
        File outputFile = mCamera.getOutputFile();
        // Without a recording the results screen finds no video and says so.
        String outputFilePath = (outputFile == null) ? "" : outputFile.getPath();
        // The preview size is passed on, presumably so the video can be shown at the same
        // proportions.
        mListener.showResultsFragment(bac, outputFilePath, mTextureView.getWidth(), mTextureView.getHeight(),
                mWellaFen.getDeviceType(), mDeviceId);
    }

    @Override
    public void error(String message) {
        Log.d(TAG, "device error: " + message);
        // Any partial recording is deleted, since no result will use it.
        discardRecording();
        ((MainActivity) getActivity()).toastTimeout(getString(R.string.reading_device_error, message));
        // The hosting activity returns to the pre-test screen after the toast.
        mListener.removeBACTestFragment();
    }

    // Camera.OnCameraInteraction

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null)
            return;
        // quitSafely lets already queued camera work finish, and join waits for it; the fields are
        // cleared only after the join succeeds, so after an interrupt they stay set.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cameraOpened() {
        Log.d(TAG, "cameraOpened");
    }

    @Override
    public void prepareCameraFailed() {
        Log.d(TAG, "prepareCameraFailed");
    }

    @Override
    public void stopIfNeededFailed() {
        Log.d(TAG, "stopIfNeededFailed");
    }

    @Override
    public void startRecordingVideoFailed() {
        Log.d(TAG, "startRecordingVideoFailed");
    }

    @Override
    public TextureView getTextureView() {
        return mTextureView;
    }

    @Override
    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    @Override
    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    @Override
    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    @Override
    public void stillCaptureComplete() {
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Keeps a size already taken from the view in onResume.
            if (mSurfaceHeight == -1)
                mSurfaceHeight = height;
            if (mSurfaceWidth == -1)
                mSurfaceWidth = width;
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only the transform follows size changes; the first recorded width and height stay
            // fixed.
            mCamera.configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            // Recorder released before the camera closes; returning true lets the TextureView
            // release the SurfaceTexture itself.
            mCamera.releaseMediaRecorder();
            mCamera.closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Implemented by the hosting activity; onAttach keeps it only if the context implements this
     * interface.
     */
    public interface OnFragmentInteractionListener {
        void removeBACTestFragment();

        /**
         * outputFile is an empty string when nothing was recorded.
         */
        void showResultsFragment(float bac, String outputFile, int textureViewWidth, int textureViewHeight,
                                 String deviceType, String deviceId);
    }
}
