package com.renbetec.bactrackviewtest.Media;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Common base of the camera implementations: CameraTwo (camera2, Lollipop and later) and CameraOne
 * (android.hardware.Camera, earlier phones). The owning fragment is reached through the fragment
 * and the OnCameraInteraction it implements.
 */
public abstract class Camera {

    // Guards opening and closing the camera device.
    protected Semaphore mCameraOpenCloseLock = new Semaphore(1);
    protected Size mPreviewSize;
    protected boolean mPlayerReady;
    // The last photo (type 1) or video (type 2) file.
    protected File mOutputFile;

    private Fragment mFragment;
    private OnCameraInteraction mCameraInteraction;

    public Camera(Fragment fragment, OnCameraInteraction cameraInteraction) {
        mFragment = fragment;
        mCameraInteraction = cameraInteraction;
    }

    // The fragment's activity, null while the fragment is detached.
    public Activity getActivity() {
        return mFragment.getActivity();
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public OnCameraInteraction getCameraInteraction() {
        return mCameraInteraction;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public boolean isPlayerReady() {
        return mPlayerReady;
    }

    // facing is "front" or "back".
    public abstract void prepareCamera(String facing);

    public abstract void takeStillPicture();

    public abstract void startRecordingVideo();

    // Stops the recording.
    public abstract void stopIfNeeded();

    public abstract void closePreviewSession();

    public abstract void closeCamera();

    public abstract void setupMediaRecorder() throws IOException;

    public abstract void releaseMediaRecorder();

    public abstract void configureTransform(int viewWidth, int viewHeight);

    /**
     * A width and height in camera (landscape) terms. Kept apart from android.util.Size, which
     * does not exist below Lollipop.
     */
    public static class Size {
        private int mWidth;
        private int mHeight;

        public Size(android.util.Size size) {
            this(size.getWidth(), size.getHeight());
        }

        public Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public android.util.Size toUtilSize() {
            return new android.util.Size(mWidth, mHeight);
        }

        @Override
        public String toString() {
            return mWidth + "x" + mHeight;
        }
    }

    /**
     * Implemented by the fragment that shows the camera.
     */
    public interface OnCameraInteraction {
        void cameraOpened();

        void prepareCameraFailed();

        void stopIfNeededFailed();

        void startRecordingVideoFailed();

        TextureView getTextureView();

        Handler getBackgroundHandler();

        int getSurfaceHeight();

        int getSurfaceWidth();

        void stillCaptureComplete();
    }
}
