/*
 * Drives a camera through the camera2 API for a fragment that also implements
 * Camera.OnCameraInteraction, covering live preview, single JPEG stills and MediaRecorder video.
 * prepareCamera picks a camera id and chooses the video, preview and JPEG sizes. It then resizes
 * the TextureView, creates a MediaRecorder and asks for the device to be opened, and the open
 * callback starts a repeating preview. takeStillPicture and startRecordingVideo each build a new
 * capture session into the shared mSession field, aimed at the preview surface plus an ImageReader
 * or the recorder surface. The base class's open/close lock is held from prepareCamera until an
 * open callback fires, so closeCamera waits for an open still in progress. stopIfNeeded uses
 * mSession and mMediaRecorder without null checks, so it expects a started recording.
 */
package com.renbetec.bactrackviewtest.Media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.AutoFitTextureView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The type bound makes one object serve as both the hosting Fragment and the interaction
 * callbacks, which is why the constructor passes it to super twice.
 */
public class CameraTwo<T extends Fragment & Camera.OnCameraInteraction> extends Camera{

    private static final String TAG = CameraTwo.class.getSimpleName();

    /**
     * Rebuilt with TEMPLATE_PREVIEW by startPreview and with TEMPLATE_RECORD by
     * startRecordingVideo; updatePreview repeats whichever of these was built last.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraDevice mCamera2;
    /**
     * Holds the one active session. startPreview and startRecordingVideo close it before making a
     * new one, while takeStillPicture just overwrites it; camera2 closes a device's previous
     * session when a new one is created.
     */
    private CameraCaptureSession mSession;
    /**
     * Maps a display rotation constant to the degrees written to JPEG_ORIENTATION and to the
     * recorder's orientation hint; for example ROTATION_90 gives 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Static, so it is shared by every CameraTwo instance. setupRecording creates it,
     * setupMediaRecorder replaces and configures it, and releaseMediaRecorder frees it and sets it
     * to null.
     */
    private static MediaRecorder mMediaRecorder;

    /**
     * Recording size chosen in prepareCamera and read by setupMediaRecorder, so prepareCamera must
     * run before any recording starts.
     */
    private Camera.Size mVideoSize;
    /**
     * Still-capture size; takeStillPicture does nothing while it is null.
     */
    private Camera.Size mJpegSize;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 270);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 90);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public CameraTwo(T fragment){
        super(fragment, fragment);
    }

    @Override
    public void prepareCamera(String facing){
        Log.d(TAG, "PrepareCameraTwo"); //trm log
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        CameraCharacteristics characteristics = null;
        String cameraId = null;
        try {
            Log.d(TAG, "tryAcquire"); //trm log
            // Once the camera is being opened, one of the openCamera callbacks releases the lock
            // taken here, and closeCamera blocks on it until then; the early returns below release
            // it themselves. After 2.5 s without the lock, nothing is opened.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                ((MainActivity)getActivity()).toastTimeout("Time out waiting to lock camera opening.");
                return;
            }
            // A single camera is used for either facing. When there is more than one camera id, a
            // facing of "front" (any case) picks the second id and anything else picks the first.
            cameraId = manager.getCameraIdList()[0];
            if(manager.getCameraIdList().length>1){
                cameraId = manager.getCameraIdList()[1];//selfie by default
                if(facing.equalsIgnoreCase("front")){
                    cameraId = manager.getCameraIdList()[1];
                }
                else{
                    cameraId = manager.getCameraIdList()[0];
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        StreamConfigurationMap map = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        map.getOutputSizes(ImageFormat.RAW_SENSOR);
        // JPEG sizes are kept aside here because the still size can only be chosen once the
        // preview size is known further down.
        android.util.Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);

        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            characteristics = null;
        }
        map = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new RuntimeException("Cannot get available preview/video sizes");
        }

        //Prepare video parameters
        android.util.Size size = CameraHelper.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
        mVideoSize = new Camera.Size(size);
        // The preview is fitted to the surface size that the interaction reports, with no
        // aspect-ratio reference passed in.
        android.util.Size optimalSize = CameraHelper.chooseOptimalSizeCamera2 (map.getOutputSizes(SurfaceTexture.class),
                getCameraInteraction().getSurfaceWidth(),getCameraInteraction().getSurfaceHeight(), null);
        mPreviewSize = new Camera.Size(optimalSize);

        // The preview size is passed as the reference here, so mPreviewSize must already be set
        // when this runs.
        android.util.Size optimalJpegSize = CameraHelper.chooseOptimalSizeCamera2(jpegSizes,
                mPreviewSize.getWidth(), mPreviewSize.getHeight(), mPreviewSize.toUtilSize());
        mJpegSize = new Camera.Size(optimalJpegSize);
        for(android.util.Size jpegSize : jpegSizes){
            Log.d(TAG, "jpegSize "+ jpegSize);
        }

        Log.d(TAG, "about to call out setupCameraTwoForRecording");
        // setupRecording reads mPreviewSize to lay out the view, so it has to come after the
        // preview size is chosen. It also creates the MediaRecorder that startRecordingVideo
        // checks for.
        setupRecording(map);

        // The permission is checked only after sizing and layout, so the view is already resized
        // even when access is denied. The lock is released here because no open callback will run
        // to release it.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ((MainActivity)getActivity()).toastTimeout("Please allow access to the camera.");
            mPlayerReady = false;
            mCameraOpenCloseLock.release();
            return;
        }

        try {
            // A null handler makes camera2 deliver these callbacks on the calling thread's looper.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera2 = camera;
                    // The preview session is requested before the lock is released, so a
                    // closeCamera waiting on the lock sees mCamera2 already set.
                    startPreview();
                    mCameraOpenCloseLock.release();
                    TextureView textureView = getCameraInteraction().getTextureView();
                    if (textureView != null) {
                        // Applies the rotation transform for the view's current size once the
                        // device exists.
                        configureTransform(textureView.getWidth(), textureView.getHeight());
                    }
                    getCameraInteraction().cameraOpened();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Log.d(TAG, "=== onDisconnected " + camera);
                    // Releases the lock first so a closeCamera blocked on it can go on. Unlike
                    // onError, the activity is left running.
                    mCameraOpenCloseLock.release();
                    camera.close();
                    mCamera2 = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.d(TAG, "=== onError " + camera);
                    mCameraOpenCloseLock.release();
                    camera.close();
                    mCamera2 = null;
                    Activity activity = getActivity();
                    if (null != activity) {
                        // A device error ends the hosting activity, not just the camera.
                        activity.finish();
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mPlayerReady = false;
            mCameraOpenCloseLock.release();
            return;
        }
        Log.d(TAG, "=== CameraTwo setup complete here!!!"); //trm log
        // Set as soon as the open request is accepted, before onOpened runs, so true means an open
        // was requested, not that the device is ready.
        mPlayerReady = true;
    }

    @Override
    public void takeStillPicture(){
        TextureView textureView = getCameraInteraction().getTextureView();
        // Without an open device, an available texture and a chosen JPEG size, the call only logs
        // and no picture is taken.
        if(mCamera2 != null && textureView.isAvailable() && mJpegSize != null){
            // Holds at most one image; the listener uses acquireLatestImage to take it.
            ImageReader reader = ImageReader.newInstance(mJpegSize.getWidth(), mJpegSize.getHeight(), ImageFormat.JPEG, 1);
            List<Surface> list = new ArrayList<>(2);
            list.add(reader.getSurface());
            // The preview surface goes into the still session as well, so the TextureView keeps
            // getting the captured frame.
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            list.add(previewSurface);
            try {
                final CaptureRequest.Builder captureBuilder =
                        mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(reader.getSurface());
                captureBuilder.addTarget(previewSurface);

                captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                if (getActivity() != null) {
                    int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    // The JPEG is tagged with the current display rotation through ORIENTATIONS;
                    // for example ROTATION_0 writes 270.
                    captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
                }
                // The listener reads the mOutputFile field only when the image arrives, so it
                // writes to whatever file the field points to at that moment. A null file means
                // the image is dropped.
                mOutputFile = CameraHelper.getOutputMediaFile(getFragment().getContext(), CameraHelper.MEDIA_TYPE_IMAGE);

                ImageReader.OnImageAvailableListener imageListener =  new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = null;
                        try {
                            image = reader.acquireLatestImage();
                            // A JPEG Image has a single plane holding the compressed bytes, so
                            // plane 0 is copied out whole.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.capacity()];
                            buffer.get(bytes);
                            if (mOutputFile != null) save(bytes); //save to local storage
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clearing the field on a write failure lets later readers tell that
                            // no file was produced.
                            mOutputFile = null;
                        }finally {
                            if (image != null) {
                                // Closing the image frees the reader's only slot, since maxImages
                                // is 1.
                                image.close();
                            }
                        }
                    }
                    private void save(byte[] bytes) throws IOException {
                        OutputStream output = null;
                        try {
                            output = new FileOutputStream(mOutputFile);
                            output.write(bytes);
                        } finally {
                            if (null != output) {
                                output.close();
                            }
                        }
                    }
                };
                // Image delivery runs on the interaction's background handler, not on the UI
                // thread.
                reader.setOnImageAvailableListener(imageListener, getCameraInteraction().getBackgroundHandler() );

                final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        // This fires when the capture result arrives. The JPEG is written
                        // separately by the image listener, so this callback and the file write do
                        // not wait on each other.
                        getCameraInteraction().stillCaptureComplete();
                    }
                };

                // Only one capture is sent from onConfigured; no repeating request is set, so the
                // live preview stays stopped after the still until startPreview runs again.
                mCamera2.createCaptureSession(list, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        mSession = session;
                        try {
                            session.capture(captureBuilder.build(), captureListener,
                                    getCameraInteraction().getBackgroundHandler());
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, getCameraInteraction().getBackgroundHandler());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.d(TAG, "=== takeStillPicture camera2 failed"); //trm log
        }
    }

    @Override
    public void startRecordingVideo() {
        TextureView textureView = getCameraInteraction().getTextureView();
        // If the preview size is still null the call returns without calling
        // startRecordingVideoFailed.
        if(mCamera2 != null && textureView.isAvailable()) {
            if(mPreviewSize != null) {

                try {
                    // The old session is closed before the new one is built with the recorder
                    // surface. The recorder must also be prepared before getSurface, which
                    // MediaRecorder only allows after prepare.
                    closePreviewSession();
                    setupMediaRecorder();
                    final SurfaceTexture texture = textureView.getSurfaceTexture();
                    texture.setDefaultBufferSize(
                            mPreviewSize.getWidth(),
                            mPreviewSize.getHeight()
                    );

                    // Stored in the field so that updatePreview repeats this record request to
                    // both the preview and recorder targets.
                    mPreviewRequestBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    List<Surface> surfaces = new ArrayList<>();

                    Surface previewSurface = new Surface(texture);
                    surfaces.add(previewSurface);
                    mPreviewRequestBuilder.addTarget(previewSurface);

                    // The recorder is null when setupMediaRecorder released it for lack of an
                    // output file.
                    if(mMediaRecorder == null) {
                        Log.d(TAG, "=== BACTestFragment -- VideoCameraTwo -- mMediaRecorder is null!!!"); //trm log
                        getCameraInteraction().startRecordingVideoFailed();
                        return;
                    }
                    Surface recorderSurface = mMediaRecorder.getSurface();
                    surfaces.add(recorderSurface);
                    mPreviewRequestBuilder.addTarget(recorderSurface);

                    mCamera2.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            mSession = cameraCaptureSession;
                            // The repeating request begins feeding the recorder surface before
                            // start is posted below.
                            updatePreview();
                            // start runs on the UI thread, and an IllegalStateException from it is
                            // reported through startRecordingVideoFailed instead of being thrown.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Start recording
                                    try{
                                        Log.d(TAG, "=== mMediaRecorder started"); //trm log
                                        mMediaRecorder.start();
                                    }catch(IllegalStateException e){
                                        Log.d(TAG, "=== IllegalStateException starting MediaRecorder (camera2)"); //trm log
                                        getCameraInteraction().startRecordingVideoFailed();
                                        return;
                                    }
                                    Log.d(TAG, "=== MediaRecorder(Camera2) started "+mMediaRecorder); //trm log
                                }
                            });

                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            Activity activity = getActivity();
                            if (null != activity) {
                                Toast.makeText(activity, "Failed to configure Camera", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, getCameraInteraction().getBackgroundHandler());
                } catch (CameraAccessException | IOException e) {
                    Log.d(TAG, "=== BACTestFragment -- CameraSetup2 CRASHED!!!!"); //trm log
                    e.printStackTrace();
                    // The output file is dropped on any setup failure so a half-made file is not
                    // treated as the result.
                    mOutputFile = null;
                    getCameraInteraction().startRecordingVideoFailed();
                }
            }
        }
    }

    /**
     * Builds a preview-only session with one target and auto exposure, auto white balance and
     * continuous-picture focus. It is called from onOpened, so it needs the texture to be
     * available at that point or no preview starts.
     */
    private void startPreview() {
        TextureView textureView = getCameraInteraction().getTextureView();
        if(mCamera2 != null && textureView.isAvailable() && mPreviewSize != null) {
            try {
                closePreviewSession();
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(
                        mPreviewSize.getWidth(),
                        mPreviewSize.getHeight()
                );
                try {
                    mPreviewRequestBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                }catch (CameraAccessException e){
                    e.printStackTrace();
                    return;
                }

                Log.d(TAG, "mPreviewSize startPreview: "+mPreviewSize); //trm log
                Surface previewSurface = new Surface(texture);
                mPreviewRequestBuilder.addTarget(previewSurface);

                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                mCamera2.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        mSession = session;
                        updatePreview();
                    }
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Activity activity = getActivity();
                        if (null != activity) {
                            Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, getCameraInteraction().getBackgroundHandler());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both a device and a session. It adds CONTROL_MODE_AUTO to the current builder and
     * makes it a repeating request whose completion callback does nothing.
     */
    private void updatePreview() {
        if(mCamera2 == null || mSession == null) {
            return;
        }
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {

                }
            }, getCameraInteraction().getBackgroundHandler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating request, then aborts any captures still in flight, pausing 250 ms after
     * each step. That blocks the calling thread for about half a second before the recorder is
     * stopped.
     */
    @Override
    public void stopIfNeeded() {
        try {
            mSession.stopRepeating();
            Log.d(TAG, "=== BACTestFragment -- stopReating function call successful");
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // An interrupt only restores the thread's flag, and the stop sequence carries on.
                Thread.currentThread().interrupt();
            }
            mSession.abortCaptures();
            Log.d(TAG, "=== BACTestFragment -- abortCaptures function call successful");
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        mMediaRecorder.setPreviewDisplay(null);
        try{
            // MediaRecorder.stop throws a RuntimeException when no valid data was received. In
            // that case the partial file is deleted and the interaction is told through
            // stopIfNeededFailed.
            mMediaRecorder.stop();
        }catch(RuntimeException stopException){
            Log.d(TAG, "=== BACTestFragment -- mediaRecorder could not be stopped inside ShowAnalysis");
            if(mOutputFile != null) {
                boolean deleteResult = mOutputFile.delete();
                if(!deleteResult) {
                    Log.d(TAG, "=== BACCamera2 was unable to delete output file");
                }
            }
            stopException.printStackTrace();
            getCameraInteraction().stopIfNeededFailed();
            return;
        }
    }

    /**
     * Does nothing when there is no session, so callers may call it before any session exists.
     */
    @Override
    public void closePreviewSession() {
        if(mSession != null){
            mSession.close();
            mSession = null;
        }
    }

    /**
     * Sets the texture buffer to the view's own size and sizes the view to the preview with width
     * and height swapped. For example a 1920x1080 preview gives a view 1080 wide and 1920 tall. It
     * ends by creating a new, unconfigured MediaRecorder.
     */
    private void setupRecording(StreamConfigurationMap map) {
        closePreviewSession();
        Log.d(TAG, "mPreviewSize setupCameraTwoForRecording "+mPreviewSize); //trm log
        TextureView textureView = getCameraInteraction().getTextureView();

        textureView.getSurfaceTexture().setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        camcorderProfile.videoFrameWidth = mPreviewSize.getWidth();
        camcorderProfile.videoFrameHeight = mPreviewSize.getHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mPreviewSize.getHeight(),//Individually reverse height and width
                mPreviewSize.getWidth());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Only an exact AutoFitTextureView class gets the aspect ratio; a subclass would fail this
        // equality check.
        if(textureView.getClass() == AutoFitTextureView.class){//SET ASPECT RATIO
            ((AutoFitTextureView)textureView).setAspectRatio(
                    mPreviewSize.getHeight(),//Individually reverse height and width
                    mPreviewSize.getWidth());
        }
        textureView.setLayoutParams(layoutParams);
        textureView.requestLayout();
        Log.d(TAG, "optimalW "+mPreviewSize.getWidth()+" h "+mPreviewSize.getHeight()); //trm log
        Log.d(TAG, "mTextVw "+textureView.getWidth()+" h "+textureView.getHeight()); //trm log
        Log.d(TAG, "mSurface "+textureView.getHeight()+"  "+textureView.getWidth());
        Log.d(TAG, "mCamera "+camcorderProfile.videoFrameWidth+"  "+camcorderProfile.videoFrameHeight);
        mMediaRecorder = new MediaRecorder();
    }

    @Override
    public void closeCamera() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Index 3 of the current thread's stack trace is used to log the name of the method that
        // called closeCamera.
        String caller = traceElements[3].getMethodName();
        Log.d(TAG, "=== closeCamera! "+ caller );
        try {
            // Blocks with no timeout until any pending open callback releases the lock, so the
            // device is not closed while it is still opening.
            mCameraOpenCloseLock.acquire();
            closePreviewSession();
            if (null != mCamera2) {
                mCamera2.close();
                mCamera2 = null;
            }
            TextureView textureView = getCameraInteraction().getTextureView();
            if ( textureView !=  null){
                textureView.setSurfaceTextureListener(null);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    public void setupMediaRecorder() throws IOException {
        Log.d(TAG, "setupMediaRecorder");

        // Releases any earlier recorder, including the unconfigured one made by setupRecording,
        // before building a fresh one.
        releaseMediaRecorder();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: sources, then output format, then file, size and
        // encoders, then prepare. Moving these calls around makes them throw
        // IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mOutputFile = CameraHelper.getOutputMediaFile(getFragment().getContext(), CameraHelper.MEDIA_TYPE_VIDEO);
        // Without a file the recorder is released, so startRecordingVideo finds none and reports it.
        if(mOutputFile == null){
            mPlayerReady = false;
            releaseMediaRecorder();
            return;
        }
        mMediaRecorder.setOutputFile(mOutputFile.getPath());
        // The bit rate is in bits per second, so the video is set to 10,000,000 bits per second at
        // 30 frames per second.
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The orientation hint is always the ROTATION_0 entry, 270 degrees, whatever the display's
        // current rotation.
        mMediaRecorder.setOrientationHint(ORIENTATIONS.get(Surface.ROTATION_0));
        try{
            mMediaRecorder.prepare();
        }catch(IOException ioException){
            // The IOException goes back to startRecordingVideo, which reports the failure;
            // mPlayerReady is only set true after prepare succeeds.
            throw ioException;
        }
        mPlayerReady = true;
    }

    //Frees up android resources
    @Override
    public void releaseMediaRecorder(){
        // Reset then release frees the native recorder, and the null makes repeated calls do
        // nothing.
        Log.d(TAG, "=== releaseMediaRecorder " + mMediaRecorder);
        if (null != mMediaRecorder) {
            mMediaRecorder.reset();
            mMediaRecorder.release();//releases android resources
            mMediaRecorder = null;
        }
    }

    /**
     * Only for display rotations 90 and 270 does the view get a matrix that centres, scales and
     * rotates the swapped preview buffer; other rotations get an identity matrix. For example, a
     * 1920x1080 view with a 1920x1080 preview at ROTATION_90 gives a 1080x1920 buffer rect centred
     * on (960,540). The scale is max(1080/1080, 1920/1920) = 1 and the rotation is 90*(1-2) = -90
     * degrees. ROTATION_270 gives +90 degrees.
     */
    @Override
    public void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        TextureView textureView = getCameraInteraction().getTextureView();
        if (null == textureView || null == mPreviewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {//Only for landscape rotations
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }
}
