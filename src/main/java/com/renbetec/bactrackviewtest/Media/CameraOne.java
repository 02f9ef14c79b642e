package com.renbetec.bactrackviewtest.Media;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Camera for phones below Lollipop, on the old android.hardware.Camera API (always written out in
 * full here, since Camera alone is our own base class). Opening is synchronous, so no lock is
 * held between calls.
 */
public class CameraOne extends Camera {

    private static final String TAG = CameraOne.class.getSimpleName();

    private android.hardware.Camera mCamera1;
    private android.hardware.Camera.CameraInfo mCameraInfo = new android.hardware.Camera.CameraInfo();
    private int mCameraId;
    private MediaRecorder mMediaRecorder;

    public CameraOne(Fragment fragment, OnCameraInteraction cameraInteraction) {
        super(fragment, cameraInteraction);
    }

    @Override
    public void prepareCamera(String facing) {
        Log.d(TAG, "prepareCameraOne " + facing);
        int wanted = facing.equalsIgnoreCase("front") ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // The first camera facing the wanted way, else camera 0.
        mCameraId = 0;
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.getCameraInfo(i, mCameraInfo);
            if (mCameraInfo.facing == wanted) {
                mCameraId = i;
                break;
            }
        }
        android.hardware.Camera.getCameraInfo(mCameraId, mCameraInfo);
        try {
            mCamera1 = android.hardware.Camera.open(mCameraId);
            android.hardware.Camera.Parameters parameters = mCamera1.getParameters();
            mPreviewSize = chooseSize(parameters.getSupportedPreviewSizes(),
                    getCameraInteraction().getSurfaceWidth(), getCameraInteraction().getSurfaceHeight(), null);
            Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(),
                    mPreviewSize.getWidth(), mPreviewSize.getHeight(), mPreviewSize);
            Log.d(TAG, "preview " + mPreviewSize + " picture " + pictureSize);
            parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            // The JPEG is turned (or tagged) to be upright for the current display rotation.
            int degrees = displayDegrees();
            parameters.setRotation(mCameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (mCameraInfo.orientation + degrees) % 360
                    : (mCameraInfo.orientation - degrees + 360) % 360);
            mCamera1.setParameters(parameters);
            mCamera1.setPreviewTexture(getCameraInteraction().getTextureView().getSurfaceTexture());
            configureTransform(0, 0);
            mCamera1.startPreview();
        } catch (IOException | RuntimeException e) {
            // Camera.open and setParameters throw RuntimeException when the camera is unavailable.
            Log.d(TAG, "=== prepareCameraOne failed " + e);
            e.printStackTrace();
            closeCamera();
            mPlayerReady = false;
            getCameraInteraction().prepareCameraFailed();
            return;
        }
        mPlayerReady = true;
        getCameraInteraction().cameraOpened();
    }

    /**
     * The smallest size covering width x height (long side against long side) with the ratio of
     * aspectRatio when given; else the largest with that ratio; else the largest.
     */
    private static Camera.Size chooseSize(List<android.hardware.Camera.Size> choices, int width, int height,
                                          Camera.Size aspectRatio) {
        Camera.Size bigEnough = null, largestMatching = null, largest = null;
        for (android.hardware.Camera.Size choice : choices) {
            Camera.Size size = new Camera.Size(choice.width, choice.height);
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
            if (aspectRatio != null
                    && size.getWidth() * aspectRatio.getHeight() != size.getHeight() * aspectRatio.getWidth()) {
                continue;
            }
            if (largestMatching == null || area(size) > area(largestMatching)) {
                largestMatching = size;
            }
            if (Math.max(size.getWidth(), size.getHeight()) >= Math.max(width, height)
                    && Math.min(size.getWidth(), size.getHeight()) >= Math.min(width, height)
                    && (bigEnough == null || area(size) < area(bigEnough))) {
                bigEnough = size;
            }
        }
        return bigEnough != null ? bigEnough : (largestMatching != null ? largestMatching : largest);
    }

    private static long area(Camera.Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    // Surface.ROTATION_0..270 are 0..3.
    private int displayDegrees() {
        return getActivity() == null ? 0 : getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    @Override
    public void takeStillPicture() {
        if (mCamera1 == null) {
            Log.d(TAG, "=== takeStillPicture camera1 failed");
            return;
        }
        mOutputFile = CameraHelper.getOutputMediaFile(getFragment().getContext(), CameraHelper.MEDIA_TYPE_IMAGE);
        // The preview stops on the captured frame, which stays on screen for accept or retake.
        mCamera1.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                try {
                    OutputStream output = new FileOutputStream(mOutputFile);
                    output.write(data);
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getCameraInteraction().stillCaptureComplete();
            }
        });
    }

    @Override
    public void setupMediaRecorder() throws IOException {
        Log.d(TAG, "setupMediaRecorder");
        mOutputFile = CameraHelper.getOutputMediaFile(getFragment().getContext(), CameraHelper.MEDIA_TYPE_VIDEO);
        if (mOutputFile == null) {
            mPlayerReady = false;
            return;
        }
        mMediaRecorder = new MediaRecorder();
        // The recorder takes the camera over until releaseMediaRecorder locks it again.
        mCamera1.unlock();
        mMediaRecorder.setCamera(mCamera1);
        // Sources, then the profile (format, size and encoders), then the file, then prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
        mMediaRecorder.setOutputFile(mOutputFile.getPath());
        mMediaRecorder.setOrientationHint(mCameraInfo.orientation);
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            releaseMediaRecorder();
            throw e;
        }
        mPlayerReady = true;
    }

    @Override
    public void startRecordingVideo() {
        if (mCamera1 == null) {
            getCameraInteraction().startRecordingVideoFailed();
            return;
        }
        try {
            setupMediaRecorder();
            if (mMediaRecorder == null || !mPlayerReady) {
                Log.d(TAG, "=== VideoCameraOne -- mMediaRecorder not ready");
                getCameraInteraction().startRecordingVideoFailed();
                return;
            }
            mMediaRecorder.start();
            Log.d(TAG, "=== MediaRecorder(Camera1) started " + mMediaRecorder);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "=== starting MediaRecorder (camera1) failed " + e);
            releaseMediaRecorder();
            getCameraInteraction().startRecordingVideoFailed();
        }
    }

    @Override
    public void stopIfNeeded() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException stopException) {
            // Nothing valid was recorded: the partial file is deleted and the failure reported.
            Log.d(TAG, "=== mediaRecorder could not be stopped");
            if (mOutputFile != null && !mOutputFile.delete()) {
                Log.d(TAG, "=== BACCamera1 was unable to delete output file");
            }
            getCameraInteraction().stopIfNeededFailed();
        }
    }

    @Override
    public void releaseMediaRecorder() {
        Log.d(TAG, "=== releaseMediaRecorder " + mMediaRecorder);
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Takes the camera back from the recorder.
            if (mCamera1 != null) {
                mCamera1.lock();
            }
        }
    }

    @Override
    public void closePreviewSession() {
        if (mCamera1 != null) {
            mCamera1.stopPreview();
        }
    }

    @Override
    public void closeCamera() {
        Log.d(TAG, "=== closeCamera");
        if (mCamera1 != null) {
            mCamera1.stopPreview();
            mCamera1.release();
            mCamera1 = null;
        }
    }

    /**
     * The old API rotates the preview itself, so only the display orientation is set, turning the
     * landscape sensor image upright for the current display rotation (the view size is not needed).
     */
    @Override
    public void configureTransform(int viewWidth, int viewHeight) {
        if (mCamera1 == null) {
            return;
        }
        int degrees = displayDegrees();
        int result;
        if (mCameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the rotation is taken the other way.
            result = (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        } else {
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        mCamera1.setDisplayOrientation(result);
    }
}
