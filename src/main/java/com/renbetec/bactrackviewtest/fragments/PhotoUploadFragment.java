/*
 * Runs the profile-photo flow: a live camera preview inside a circular mask, a still capture, then
 * a crop, a re-encode and an upload to the profile's put URL. onViewCreated picks a texture view
 * and a Camera implementation by API level. The preview starts from onResume, or from the surface
 * listener if the surface is not ready yet. The camera pulls its texture view, background handler
 * and surface size back from this fragment and reports capture completion to it. mMaskCircleRect
 * is shared state: setCropCircleFrame sets it, closeShutter shrinks it, and processAndUploadPhoto
 * reads its radius to size the crop.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.Media.Camera;
import com.renbetec.bactrackviewtest.Media.CameraOne;
import com.renbetec.bactrackviewtest.Media.CameraTwo;
import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.UserManager;
import com.renbetec.bactrackviewtest.views.CircularCutoutView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as both the screen's click handler and the host the Camera implementation calls back into.
 * onClick tells the clicked views apart by reference, not by id.
 */
public class PhotoUploadFragment extends Fragment implements View.OnClickListener, Camera.OnCameraInteraction {
    /**
     * Set in onAttach only when the hosting context implements OnFragmentInteractionListener, and
     * cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_IMAGE_PUT_URL = "IMAGE_PUT_URL";

    private static final String TAG = "PhotoUploadFragment";
    /**
     * Either "front" or "back". The swap button flips it, prepareCamera receives it, and
     * processAndUploadPhoto uses it to pick the EXIF rotation table.
     */
    private String mCameraDirection = "front";
    private ImageView mTakePhotoButtonImageView = null;
    private TextView mPhotoUploadProgressText = null;
    private ProgressBar mProgressBar = null;
    private Button mRetryButton = null;
    private Button mSwapCameraDirection = null;
    /**
     * -1 means not yet known. The first real size, from the surface callback or the texture view,
     * is kept, and later size reports do not replace it.
     */
    private int mSurfaceHeight=-1, mSurfaceWidth=-1;
    private TextureView mTextureView;
    private RelativeLayout mMainLayout;
    private ImageView mTriggerPhotoButtonImageView;
    private TextView mRetakeTextView, mAcceptTextView;
    private String mImagePutUrl;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * True from onCreate and after a retake, false once a still is triggered. While it is false,
     * onResume does not restart the preview over a captured photo that is waiting to be accepted.
     */
    private boolean mPreviewActive;
    private Camera mCamera;
    /**
     * Mask circle bounds in layout coordinates. processAndUploadPhoto uses half its width as the
     * crop radius, so it must hold the full circle and not a shrunk shutter frame.
     */
    private RectF mMaskCircleRect;
    String mCurrentPhotoPath;



    /**
     * The circle sits at the centre of the main layout. Its radius is half the smallest of:
     * preview width, preview height, preview width minus the margin, and the gap between the
     * prompt's bottom and the trigger's top minus the margin. It reads measured view bounds, so it
     * only gives a real size after layout.
     */
    private void setCropCircleFrame(){
        Camera.Size previewSize = mCamera.getPreviewSize();
        CircularCutoutView circularMaskView = mMainLayout.findViewById(R.id.photo_upload_circular_mask_view);
        ImageView triggerButtonImageView = mMainLayout.findViewById(R.id.photo_upload_button_camera_trigger_image_view);
        TextView promptTextView = mMainLayout.findViewById(R.id.upload_photo_frame_face_label);
        float centerY = mMainLayout.getHeight()/2f;
        float centerX = mMainLayout.getWidth()/2f;
        float margin = 20;
        float previewWidthLessMargin = previewSize.getWidth() - margin;
        float gapLessMargin = triggerButtonImageView.getTop()-promptTextView.getBottom() - margin;
        float previewHeight = previewSize.getHeight();
        float previewWidth = previewSize.getWidth();
        // Example: a 1080x1440 preview and an 820 gap give candidates 1080, 1440, 1060 and 800, so
        // r = 400 and the circle is 800 across.
        float r = Math.min(previewWidth, Math.min(previewHeight, Math.min(previewWidthLessMargin,gapLessMargin)))/2f;
        mMaskCircleRect = new RectF(centerX-r, centerY-r, centerX+r, centerY+r);
        circularMaskView.setCircle(mMaskCircleRect);
    }

    public PhotoUploadFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps only the profile's put URL, stored in the arguments bundle so onCreate can read it
     * back when the fragment is recreated.
     */
    public static PhotoUploadFragment newInstance(Profile userProfile) {
        PhotoUploadFragment fragment = new PhotoUploadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PUT_URL, userProfile.getImagePutUrl());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        mImagePutUrl = getArguments().getString(ARG_IMAGE_PUT_URL);
        mPreviewActive=true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View viewToReturn = inflater.inflate(R.layout.fragment_photo_upload, container, false);

        mMainLayout = viewToReturn.findViewById(R.id.photo_upload_parent_view);

        mTakePhotoButtonImageView =  viewToReturn.findViewById(R.id.photo_upload_button_image_view);
        // Every clickable view below shares this fragment as its listener, and onClick works out
        // which one fired.
        mTakePhotoButtonImageView.setOnClickListener(this);

        mSwapCameraDirection = viewToReturn.findViewById(R.id.swapCameraDirection);
        mSwapCameraDirection.setOnClickListener(this);

        mRetryButton = viewToReturn.findViewById(R.id.photo_upload_retry_button);
        mRetryButton.setOnClickListener(this);

        mTriggerPhotoButtonImageView = viewToReturn.findViewById(R.id.photo_upload_button_camera_trigger_image_view);
        mTriggerPhotoButtonImageView.setOnClickListener(this);

        mRetakeTextView = viewToReturn.findViewById(R.id.upload_photo_retake_text_view);
        mRetakeTextView.setOnClickListener(this);

        mAcceptTextView = viewToReturn.findViewById(R.id.upload_photo_accept_text_view);
        mAcceptTextView.setOnClickListener(this);

        mPhotoUploadProgressText = viewToReturn.findViewById(R.id.photo_upload_percentage_complete_text);
        mProgressBar = viewToReturn.findViewById(R.id.photo_upload_progress_bar);

        return  viewToReturn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Lollipop and newer use the auto-fit texture view, older versions use the plain one, and
        // the unused view is hidden. The Camera implementation below is chosen on the same API
        // test, so each view is always paired with its matching camera class.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            mTextureView = getView().findViewById(R.id.photo_upload_auto_fit_texture_view);
            TextureView textureView = getView().findViewById(R.id.photo_upload_texture_view);
            textureView.setVisibility(View.INVISIBLE);
        }
        else{
            mTextureView = getView().findViewById(R.id.photo_upload_texture_view);
            TextureView textureView = getView().findViewById(R.id.photo_upload_auto_fit_texture_view);
            textureView.setVisibility(View.INVISIBLE);
        }
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            mCamera = new CameraTwo<>(this);
        else
            mCamera = new CameraOne(this, this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while a captured photo waits for accept or retake, so that pausing and resuming
        // does not reopen the camera.
        if(mPreviewActive) {

            // Started before the camera is prepared, because the camera gets its handler through
            // getBackgroundHandler.
            startBackgroundThread();

            // If the surface already exists, as when returning from onPause,
            // onSurfaceTextureAvailable will not fire again, so the camera is reopened here.
            // Otherwise the listener starts it once the surface arrives.
            if (mTextureView.isAvailable()) {
                // Closed first so that any camera still open is released before prepareCamera
                // opens one again.
                mCamera.closeCamera();
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
                if(mSurfaceWidth==-1)
                    mSurfaceWidth = mTextureView.getWidth();
                if(mSurfaceHeight==-1)
                    mSurfaceHeight = mTextureView.getHeight();
                mCamera.prepareCamera(mCameraDirection);
                setCropCircleFrame();
            } else {

                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        // Asks the permissions helper to request any permissions it needs on every attach, before
        // the camera is touched.
        GetPermissionsFragment.getInstance().requestPermissionsIfNeeded();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        // The camera is closed while its background handler still exists, and only then is the
        // thread stopped.
        mCamera.closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mTextureView!=null)
            mTextureView=null;
        super.onDestroy();
    }

    /**
     * Callbacks to the host: capture success or failure, a missing put URL, retry requests,
     * analytics bundles, and whether a fresh profile must be fetched before uploading.
     */
    public interface OnFragmentInteractionListener {
        void photoCaptured();

        void photoCaptureFailed();

        void getPutLinkFailed();

        void retryPhotoCapture();

        void sendCustomLogEventsToFirebase(Bundle bundle);

        Boolean checkIfNewPhotoRequested();

    }

    /**
     * Rotates the captured JPEG upright by its EXIF orientation, crops a centred square sized by
     * the mask radius, and overwrites the same file with the result. It then uploads that file and
     * reports the outcome through mListener, hiding the activity spinner either way.
     */
    public void processAndUploadPhoto(File outputPictureFile){

        // A null file counts as a failed capture. A missing put URL is reported separately, and in
        // both cases nothing is uploaded.
        if(outputPictureFile==null){
            mListener.photoCaptureFailed();
            return;
        }

        if (mImagePutUrl == null ) {
            mListener.getPutLinkFailed();
            return;
        }

        Date date = new Date();
        // Key for the profile manager's callback. Date.toString has one-second resolution, so two
        // calls within the same second produce the same key.
        String uniqueCallback = getClass().toString() + date.toString();

        // post process the picture
        String curPhotoPath = outputPictureFile.getPath();

        int rotateangle = 0;
        Matrix matrix = new Matrix();
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(curPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        // Defaults to 1 when the tag is absent. Only the EXIF values 6, 3 and 8 change the angle,
        // and any other value leaves it at 0.
        int orientation = 1;
        if (exifOrientation != null) {
            orientation = Integer.parseInt(exifOrientation);
        }

        //calculate rotation angle of the photo
        if(mCameraDirection.equalsIgnoreCase("front")) {
            rotateangle = 0;
            if (orientation == 6)
                rotateangle = 90;
            if (orientation == 3)
                rotateangle = 180;
            if (orientation == 8)
                rotateangle = 270;
        }
        else{
            rotateangle = 0;
            if(orientation == 6)
                rotateangle = 270;
            if(orientation == 3)
                rotateangle = 0;
            if (orientation == 8)
                rotateangle = 90;
        }

        File file = new File(curPhotoPath);
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes at the file's own pixel size, with no density scaling.
            options.inScaled = false;
            FileInputStream in = new FileInputStream(file);
            bm = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Rotates about the bitmap's centre. createBitmap with this matrix returns the rotated
        // bounds, so at 90 and 270 the output's width and height are the source's swapped.
        matrix.setRotate(rotateangle, bm.getWidth() / 2f, bm.getHeight() / 2f);

        // The radius is the mask radius in layout units, compared directly against bitmap pixel
        // half-sizes.
        float r = (mMaskCircleRect.right-mMaskCircleRect.left)/2;
        float centerY = bm.getWidth()/2f;
        float centerX = bm.getHeight()/2f;

        // The centre is that of the rotated bitmap, whose sides are swapped at 90 and 270. For 0
        // and 180 they are the bitmap's own, so the half-sizes are swapped back here.
        if(rotateangle==0||rotateangle==180) {
            centerY = bm.getHeight() / 2f;
            centerX = bm.getWidth()/2f;
        }
        // Clamps the radius to the shorter half-side so the square fits. Example: a 3000x4000
        // source rotated 90 becomes 4000x3000, giving centerX 2000 and centerY 1500; with r = 400,
        // the crop starts at 1600,1100 and is 800 square.
        r =  Math.min(r, Math.min(centerY,centerX));
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        // Report crop values that would make createBitmap fail
        int x = (int) (centerX - r);
        // Each bound test sends a bundle named after its failing condition, with the values
        // involved. x, y and width are left unchanged, and the crop below runs either way.
        if(centerX-r < 0){
            Bundle bundle = new Bundle();
            bundle.putString("reason_for_crash", "centerX-r < 0");
            bundle.putString("centerX", Float.toString(centerX));
            bundle.putString("r", Float.toString(r));
            bundle.putString("rotateangle", Integer.toString(rotateangle));
            mListener.sendCustomLogEventsToFirebase(bundle);
        }
        int y = (int) (centerY - r);
        if(centerY-r<0){
            Bundle bundle = new Bundle();
            bundle.putString("reason_for_crash", "centerY-r < 0");
            bundle.putString("centerY", Float.toString(centerY));
            bundle.putString("r", Float.toString(r));
            bundle.putString("rotateangle", Integer.toString(rotateangle));
            mListener.sendCustomLogEventsToFirebase(bundle);
        }
        // Truncated to int, the same size createBitmap receives for both sides of the square.
        int width = (int)(2*r);

        if(x+width>rotated.getWidth()){
            Bundle bundle = new Bundle();
            bundle.putString("reason_for_crash", "x+width > rotated.getWidth()");
            bundle.putString("x", Float.toString(x));
            bundle.putString("width", Integer.toString(width));
            bundle.putString("rotated.getWidth()", Integer.toString(rotated.getWidth()));
            bundle.putString("rotateangle", Integer.toString(rotateangle));
            mListener.sendCustomLogEventsToFirebase(bundle);

        }
        if(y+width>rotated.getHeight()){
            Bundle bundle = new Bundle();
            bundle.putString("reason_for_crash", "y+width > rotated.getHeight()");
            bundle.putString("y", Float.toString(y));
            bundle.putString("width", Integer.toString(width));
            bundle.putString("rotated.getHeight()", Integer.toString(rotated.getHeight()));
            bundle.putString("rotateangle", Integer.toString(rotateangle));
            mListener.sendCustomLogEventsToFirebase(bundle);
        }
        Bitmap cropped =  Bitmap.createBitmap(rotated, x, y, (int)(2*r), (int)(2*r));

        // The cropped image replaces the original capture at the same path, as JPEG at quality 90,
        // and this is the file that gets uploaded.
        File originalImageFile = new File(curPhotoPath);
        if(originalImageFile.exists())
            originalImageFile.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(originalImageFile);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both callbacks cast the activity to MainActivity to hide the spinner, so the host must
        // be that activity.
        ProfileManager.sharedProfileManager(getActivity()).uploadProfilePhotoWithCallback(originalImageFile.getPath(), mImagePutUrl, uniqueCallback, new AsyncCallback() {
            @Override
            public void finishedCallback(Object result) {
                ((MainActivity)getActivity()).hideSpinner();
                mListener.photoCaptured();
            }

            @Override
            public void errorCallback(String message, Object result) {
                ((MainActivity)getActivity()).hideSpinner();
                mListener.photoCaptureFailed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The screen moves through three panels: the prompt, then capture, then upload progress.
        // Each branch sets which panel is visible.
        if(view == mTakePhotoButtonImageView){
            // Transition to capturing photo screen
            (mMainLayout.findViewById(R.id.prompt_add_profile_photo_view_id)).setVisibility(View.INVISIBLE);
            (mMainLayout.findViewById(R.id.upload_photo_photo_capture_view_id)).setVisibility(View.VISIBLE);
            (mMainLayout.findViewById(R.id.upload_photo_progress_view_id)).setVisibility(View.INVISIBLE);
        }
        else if(view==mTriggerPhotoButtonImageView){
            // Take the photo and animate the shutter closing
            mPreviewActive = false;
            // mPreviewActive is cleared before capture so onResume leaves the captured photo
            // alone.
            mCamera.takeStillPicture();
            // Each frame moves every side in by one twelfth of the diameter, so the width drops by
            // a sixth per frame. An 800 circle shrinks to about 667, 533, 400, 267, 133, then
            // about 0.
            mClosingShutterDPPerFrame = (mMaskCircleRect.right-mMaskCircleRect.left)/12;
            closeShutter();
            (mMainLayout.findViewById(R.id.photo_upload_button_camera_trigger_image_view)).setVisibility(View.INVISIBLE);
            (mMainLayout.findViewById(R.id.swapCameraDirection)).setVisibility(View.INVISIBLE);
        }
        else if(view==mSwapCameraDirection){
            // Reopens the camera on the other side and recomputes the circle, since the new
            // camera's preview size can differ.
            mCamera.closeCamera();
            if(mCameraDirection.equalsIgnoreCase("front"))
                mCameraDirection = "back";
            else
                mCameraDirection = "front";
            mCamera.prepareCamera(mCameraDirection);
            setCropCircleFrame();
        }
        else if(view==mRetakeTextView){
            (mMainLayout.findViewById(R.id.photo_upload_accept_retry_linear_layout)).setVisibility(View.INVISIBLE);
            // Repeats onResume's restart path, then shows the swap button again, which the trigger
            // had hidden.
            mPreviewActive=true;
            startBackgroundThread();
            if (mTextureView.isAvailable()) {
                mCamera.closeCamera();
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
                if(mSurfaceWidth==-1)
                    mSurfaceWidth = mTextureView.getWidth();
                if(mSurfaceHeight==-1)
                    mSurfaceHeight = mTextureView.getHeight();
                mCamera.prepareCamera(mCameraDirection);
                setCropCircleFrame();
            } else {

                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }

            (mMainLayout.findViewById(R.id.swapCameraDirection)).setVisibility(View.VISIBLE);
        }
        else if(view==mAcceptTextView){
            (mMainLayout.findViewById(R.id.prompt_add_profile_photo_view_id)).setVisibility(View.INVISIBLE);
            (mMainLayout.findViewById(R.id.upload_photo_photo_capture_view_id)).setVisibility(View.INVISIBLE);
            (mMainLayout.findViewById(R.id.upload_photo_progress_view_id)).setVisibility(View.VISIBLE);
            // When a new photo is requested, a fresh profile is fetched first so the upload uses
            // its current put URL. If that fetch fails, nothing is uploaded and retry is offered.
            if(mListener.checkIfNewPhotoRequested()){
                ((MainActivity)getActivity()).showSpinner();

                // Same timestamp-based callback key as in processAndUploadPhoto.
                Date date = new Date();
                String uniqueCallback = getClass().toString() + date.toString();

                ProfileManager.sharedProfileManager(getActivity()).getProfileWithUserIdAndCallback(UserManager.sharedUserManager(getActivity()).getLoggedInUser().getId(), uniqueCallback, new AsyncCallback() {
                    @Override
                    public void finishedCallback(Object result) {
                        Profile profile = (Profile) result;
                        // The fetched profile's put URL replaces the stored one before processing,
                        // so the upload goes to the current link.
                        mImagePutUrl = profile.getImagePutUrl();
                        ((MainActivity)getActivity()).hideSpinner();
                        // Uses the file the camera wrote for the still capture.
                        processAndUploadPhoto(mCamera.getOutputFile());
                    }

                    @Override
                    public void errorCallback(String message, Object result) {
                        ((MainActivity)getActivity()).hideSpinner();
                        Log.d(TAG, "error in fetching profile");
                        mListener.photoCaptureFailed();
                    }
                });
            }
            else {
                processAndUploadPhoto(mCamera.getOutputFile());
            }

        }
        else if(view == mRetryButton){
            // The host decides how to restart the capture.
            mListener.retryPhotoCapture();
        }
    }

    /**
     * A value of 0 stops the shutter animation. stillCaptureComplete resets it to 0 when the
     * capture finishes.
     */
    float mClosingShutterDPPerFrame=0;
    Handler mShutterHandler = new Handler(Looper.getMainLooper());
    /**
     * Shrinks the mask by one step and schedules itself again 30 ms later on the main looper. If
     * the sides cross, it collapses the rect to a point at left/top and stops, so floating-point
     * error ends the animation after six or seven frames.
     */
    private void closeShutter(){
        if(mClosingShutterDPPerFrame>0){
            float left =  mMaskCircleRect.left + mClosingShutterDPPerFrame;
            float top = mMaskCircleRect.top + mClosingShutterDPPerFrame;
            float right = mMaskCircleRect.right - mClosingShutterDPPerFrame;
            float bottom = mMaskCircleRect.bottom - mClosingShutterDPPerFrame;
            if(left>right || top>bottom) {
                right = left;
                bottom = top;
            }
            mMaskCircleRect = new RectF(left, top, right, bottom);
            CircularCutoutView circularMaskView = mMainLayout.findViewById(R.id.photo_upload_circular_mask_view);
            circularMaskView.setCircle(mMaskCircleRect);
            // The next frame is scheduled only while the rect still has width.
            if(left!=right)
            mShutterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeShutter();
                }
            }, 30);
        }
    }

    /**
     * Creates a new thread on every call. The camera reaches it only through getBackgroundHandler.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        Log.d(TAG, "stopBackGroundThread called "+ mBackgroundThread);

        if(mBackgroundThread==null)
            return;
        // quitSafely lets messages that are already due run first, and join waits for the thread
        // to end. The fields are cleared only if join completes; an interrupt leaves them set.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the trigger only once the camera has opened, so a still is never requested before it
     * is ready.
     */
    @Override
    public void cameraOpened() {
        (mMainLayout.findViewById(R.id.photo_upload_button_camera_trigger_image_view)).setVisibility(View.VISIBLE);
    }

    @Override
    public void prepareCameraFailed() {

    }

    @Override
    public void stopIfNeededFailed() {

    }

    @Override
    public void startRecordingVideoFailed() {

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
        // Clamped to the main layout's height. While the size is still -1, the result stays -1.
        return Math.min(mSurfaceHeight, mMainLayout.getHeight());
    }

    @Override
    public int getSurfaceWidth() {
        return Math.min(mSurfaceWidth, mMainLayout.getWidth());
    }

    @Override
    public void stillCaptureComplete() {
        // Posted to the main looper so the view changes run on the UI thread, whichever thread
        // reports completion.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Zero halts any pending shutter frame. setCropCircleFrame then restores the full
                // circle, which processAndUploadPhoto reads as the crop radius. The accept/retake
                // bar appears only after this, so the crop never sees a shrunk rect.
                mClosingShutterDPPerFrame=0;
                setCropCircleFrame();
                (mMainLayout.findViewById(R.id.photo_upload_accept_retry_linear_layout)).setVisibility(View.VISIBLE);
            }
        };
        mainHandler.post(myRunnable);
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        // Starts the camera preview once the texture view's surface becomes available.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Records the surface size only if it is still unknown, matching the first-size-wins
            // rule for these fields.
            if(mSurfaceHeight==-1)
                mSurfaceHeight = height;
            if(mSurfaceWidth==-1)
                mSurfaceWidth = width;
            mCamera.prepareCamera(mCameraDirection);
            setCropCircleFrame();
            Log.d(TAG, "mPlayerIsReady "+mCamera.isPlayerReady());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Lets the camera re-fit its preview to the new surface size.
            mCamera.configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            // Releases the recorder and the camera. Returning true tells TextureView to release
            // the SurfaceTexture itself.
            if (mCamera != null) {
                mCamera.releaseMediaRecorder();
                mCamera.closeCamera();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };


    /**
     * The value sets both the bar and the label, for example 42 shows as "42% Complete".
     */
    public void showPercentageUploaded(int progress){
        mProgressBar.setVisibility(View.VISIBLE);
        mPhotoUploadProgressText.setVisibility(View.VISIBLE);
        String uploadPercentage = Integer.toString(progress);
        mProgressBar.setProgress(progress);
        mPhotoUploadProgressText.setText(uploadPercentage + "% Complete");
    }
    /**
     * Replaces the progress label with the error message in red and shows the retry button, which
     * routes through onClick to retryPhotoCapture.
     */
    public void showPhotoUploadErrorMessageAndRetryButton(){
        mPhotoUploadProgressText.setText("There was a problem uploading this photo. Please try again.");
        mPhotoUploadProgressText.setTextColor(getResources().getColor(R.color.BACRed));
        mRetryButton.setVisibility(View.VISIBLE);
    }
}
