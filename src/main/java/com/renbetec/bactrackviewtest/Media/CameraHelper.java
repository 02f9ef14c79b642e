package com.renbetec.bactrackviewtest.Media;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Size choices for the camera2 streams and the files the camera writes.
 */
public class CameraHelper {

    private static final String TAG = CameraHelper.class.getSimpleName();

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    // Added to every file name, so two files made in the same second still differ.
    private static int sFileCounter = 0;

    /**
     * The recording size: the first 4:3 size no wider than 1080, else the last one offered.
     */
    public static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                return size;
            }
        }
        Log.d(TAG, "No 4:3 video size up to 1080 wide, using " + choices[choices.length - 1]);
        return choices[choices.length - 1];
    }

    /**
     * The smallest offered size that covers width x height and has the aspect ratio of aspectRatio
     * (any ratio when null); else the largest size with that ratio; else the largest size.
     * Camera sizes are landscape while the view may be portrait, so long sides are compared with
     * long sides and short with short.
     */
    public static Size chooseOptimalSizeCamera2(Size[] choices, int width, int height, Size aspectRatio) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Size bigEnough = null;
        Size largestMatching = null;
        Size largest = null;
        for (Size size : choices) {
            int sizeLong = Math.max(size.getWidth(), size.getHeight());
            int sizeShort = Math.min(size.getWidth(), size.getHeight());
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
            if (aspectRatio != null && !sameRatio(sizeLong, sizeShort, aspectRatio)) {
                continue;
            }
            if (largestMatching == null || area(size) > area(largestMatching)) {
                largestMatching = size;
            }
            if (sizeLong >= longSide && sizeShort >= shortSide
                    && (bigEnough == null || area(size) < area(bigEnough))) {
                bigEnough = size;
            }
        }
        if (bigEnough != null) {
            return bigEnough;
        }
        Log.d(TAG, "No size covers " + width + "x" + height);
        return largestMatching != null ? largestMatching : largest;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    private static boolean sameRatio(int sizeLong, int sizeShort, Size aspectRatio) {
        double ratio = (double) Math.max(aspectRatio.getWidth(), aspectRatio.getHeight())
                / Math.min(aspectRatio.getWidth(), aspectRatio.getHeight());
        return Math.abs((double) sizeLong / sizeShort - ratio) < 0.01;
    }

    /**
     * A new, uniquely named file in the app's own storage: a .jpg for MEDIA_TYPE_IMAGE, an .mp4 for
     * MEDIA_TYPE_VIDEO. The file itself is not created. Null when the folder cannot be made.
     */
    public static File getOutputMediaFile(Context context, int type) {
        File mediaStorageDir = context.getExternalFilesDir(
                type == MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        if (mediaStorageDir == null) {
            mediaStorageDir = context.getFilesDir();
        }
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(TAG, "failed to create directory " + mediaStorageDir);
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = (type == MEDIA_TYPE_IMAGE ? "IMG_" : "VID_") + timeStamp + "_" + (sFileCounter++)
                + (type == MEDIA_TYPE_IMAGE ? ".jpg" : ".mp4");
        return new File(mediaStorageDir, name);
    }
}
