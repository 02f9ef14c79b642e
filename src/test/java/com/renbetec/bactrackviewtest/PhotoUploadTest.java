/*
 * Tests the photo step, in which the app takes a photo through camera2 and uploads it, and checks
 * where the upload leads. Robolectric runs with native graphics and the session shadow, and the
 * test plays the host: takePhoto supplies the camera surface, writes a 640×480 JPEG with an EXIF
 * turn into the camera's output file, completes the capture and taps accept. assertStored then
 * checks that the profile record's byte count and SHA-256 match that file. Other cases cover an
 * upload link that must be replaced, a stopped backend that leads to a retry button, a single
 * camera, camera access granted after a denial, and photo requests that arrive by push.
 */
package com.renbetec.bactrackviewtest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.Media.Camera;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;
import com.renbetec.bactrackviewtest.fragments.TakeFirstTestFragment;
import com.renbetec.bactrackviewtest.testsupport.Backend;
import com.renbetec.bactrackviewtest.testsupport.HostShadows;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostShadows.Session.class)
public class PhotoUploadTest extends AppSteps {

    @Before
    public void host() {
        grantEverything();
        installCameras();
        // The capture callback is static and would carry over from the previous test, so it is
        // reset; takePhoto's wait then matches only this test's capture.
        HostShadows.Session.lastCallback = null;
    }

    @Test
    public void newAccountUploadsTheTurnedCroppedPhotoThenShowsTheFirstTest() throws Exception {
        PhotoUploadFragment photo = newAccountToPhotoStep();
        // Back closes the create-account screen under the photo step; the photo step stays.
        mActivity.onBackPressed();
        idle();
        File jpeg = takePhoto(photo);
        waitUntil("first-test screen", () -> visible(mActivity, TakeFirstTestFragment.class) != null);
        // Progress must reach 100% before the next screen is checked.
        assertEquals("100% Complete", text(photo, R.id.photo_upload_percentage_complete_text));
        // The app writes its processed image back into the same output file, so reading it here
        // gives the cropped result.
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int side = cropped.getWidth();
        assertEquals(side, cropped.getHeight());
        // The 640×480 shot turned to 480×640 and cropped square would be 480 wide; a side below
        // 480 means it was also scaled down.
        assertTrue(side < 480);
        // The camera's left half (red) is on top once the EXIF turn is applied.
        assertEquals(Color.RED, pure(cropped.getPixel(side / 2, side / 8)));
        assertEquals(Color.BLUE, pure(cropped.getPixel(side / 2, side * 7 / 8)));
        // Profile 14 is the record the new account's photo is stored in.
        assertStored(14, jpeg);
    }

    @Test
    public void requestedNewPhotoFromTheTrayNotificationReturnsHome() throws Exception {
        loggedInBefore("gina", "ginapass1");
        // Tapping a photo request that the system tray showed launches the app with its data.
        mActivity = launch(new Intent(app, MainActivity.class).putExtra("title", "New Photo Requested"));
        waitUntil("photo step", () -> visible(mActivity, PhotoUploadFragment.class) != null);
        File jpeg = takePhoto(visible(mActivity, PhotoUploadFragment.class));
        waitUntil("home", () -> visible(mActivity, HomeScreenFragment.class) != null);
        // For gina the photo is stored on profile 18, and the flow ends on home instead of the
        // first-test screen.
        assertStored(18, jpeg);
    }

    @Test
    public void requestedNewPhotoWhoseProfileCannotBeFetchedShowsRetry() throws Exception {
        loggedInBefore("gina", "ginapass1");
        mActivity = launch(new Intent(app, MainActivity.class).putExtra("title", "New Photo Requested"));
        waitUntil("photo step", () -> visible(mActivity, PhotoUploadFragment.class) != null);
        PhotoUploadFragment photo = visible(mActivity, PhotoUploadFragment.class);
        // Stopping the backend before the capture makes the later profile fetch fail, which brings
        // up retry.
        Backend.stop();
        takePhoto(photo);
        View retry = photo.getView().findViewById(R.id.photo_upload_retry_button);
        waitUntil("retry button", () -> retry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void photoRequestedAfterTheScreenWasRecreatedShowsItsUploadOnTheNewScreen() throws Exception {
        launchLoggedIn("gina", "ginapass1");
        // The activity is recreated before the push, so the photo step and its progress text must
        // belong to the new screen.
        mActivity = lastController().recreate().get();
        idle();
        deliver("title", "New Photo Requested", "body", "Please take a new photo.");
        waitUntil("photo step", () -> visible(mActivity, PhotoUploadFragment.class) != null);
        PhotoUploadFragment photo = visible(mActivity, PhotoUploadFragment.class);
        TextView progress = photo.getView().findViewById(R.id.photo_upload_percentage_complete_text);
        File jpeg = takePhoto(photo);
        waitUntil("home", () -> visible(mActivity, HomeScreenFragment.class) != null);
        assertEquals("100% Complete", progress.getText().toString());
        assertStored(18, jpeg);
    }

    @Test
    public void unknownUploadLinkIsRetriedWithAFreshOne() throws Exception {
        PhotoUploadFragment photo = newAccountToPhotoStep();
        // A restarted stand-in no longer knows the screen's signed link: the upload gets a 403.
        // Reading its state also replaces the pooled connection that the restart broke.
        Backend.restart();
        // The profile starts with zero image bytes, so the final check proves this upload stored
        // the file.
        assertEquals(0, Backend.record("profiles", 14).getInt("image_bytes"));
        File jpeg = takePhoto(photo);
        waitUntil("first-test screen", () -> visible(mActivity, TakeFirstTestFragment.class) != null);
        assertStored(14, jpeg);
    }

    @Test
    public void failedUploadShowsRetryWhichOpensThePhotoStepAgain() throws Exception {
        PhotoUploadFragment photo = newAccountToPhotoStep();
        // The stand-in goes away, so the upload link is unreachable.
        Backend.stop();
        takePhoto(photo);
        View retry = photo.getView().findViewById(R.id.photo_upload_retry_button);
        waitUntil("retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals("There was a problem uploading this photo. Please try again.",
                text(photo, R.id.photo_upload_percentage_complete_text));
        // The backend is restarted before retry so the new photo step can work; the wait passes
        // once the tagged fragment is a different instance.
        Backend.start();
        retry.performClick();
        waitUntil("a new photo step", () -> mActivity.getSupportFragmentManager()
                .findFragmentByTag("photo_upload_fragment") != photo);
    }

    @Test
    public void aPhoneWithOneCameraTakesThePhoto() throws Exception {
        // Removing camera "1" leaves the phone with a single camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        File jpeg = takePhoto(newAccountToPhotoStep());
        waitUntil("first-test screen", () -> visible(mActivity, TakeFirstTestFragment.class) != null);
        assertStored(14, jpeg);
    }

    /**
     * The timeout turns a camera close that never finishes into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void cameraAllowedAfterADenialOpensOnSwitchingCameras() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PhotoUploadFragment photo = newAccountToPhotoStep();
        // The camera permission is denied, so the camera does not open at this point.
        View shutter = showCamera(photo);
        // Allowed later; switching cameras first closes the camera, which must not wait forever.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        photo.getView().findViewById(R.id.swapCameraDirection).performClick();
        // The shutter becomes visible only once the camera has opened.
        waitUntil("camera open", () -> shutter.getVisibility() == View.VISIBLE);
    }

    /** Opens the camera screen; the host gives the surface. Returns the shutter button. */
    private static View showCamera(PhotoUploadFragment photo) {
        photo.getView().findViewById(R.id.photo_upload_button_image_view).performClick();
        TextureView texture = photo.getTextureView();
        // Robolectric creates no surface, so the test sets a SurfaceTexture and calls the listener
        // the fragment installed, as the host would.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(),
                texture.getWidth(), texture.getHeight());
        return photo.getView().findViewById(R.id.photo_upload_button_camera_trigger_image_view);
    }

    /** Opens the camera, shoots and accepts; the host gives the surface, the JPEG and the capture's end. */
    private File takePhoto(PhotoUploadFragment photo) throws Exception {
        View view = photo.getView();
        View shutter = showCamera(photo);
        waitUntil("camera open", () -> shutter.getVisibility() == View.VISIBLE);
        shutter.performClick();
        // The session shadow stores a callback when the app requests a still capture, so a
        // non-null value means the shutter reached the camera.
        waitUntil("still capture", () -> HostShadows.Session.lastCallback != null);

        // The file comes from the fragment's private mCamera field; the test writes the JPEG there
        // in place of the camera.
        File jpeg = ((Camera) ReflectionHelpers.getField(photo, "mCamera")).getOutputFile();
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Pixels 0–319 of each row are painted red and the rest stay blue, so the left and right
        // halves differ in colour.
        new Canvas(shot).drawRect(0, 0, 320, 480, red);
        try (OutputStream out = new FileOutputStream(jpeg)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Fires the stored capture callback so the app processes the file written above.
        HostShadows.Session.completeCapture();

        View acceptOrRetake = view.findViewById(R.id.photo_upload_accept_retry_linear_layout);
        // The accept/retake row appears only after the capture has been processed; tapping accept
        // starts the upload.
        waitUntil("accept or retake", () -> acceptOrRetake.getVisibility() == View.VISIBLE);
        view.findViewById(R.id.upload_photo_accept_text_view).performClick();
        return jpeg;
    }

    private static String text(PhotoUploadFragment photo, int id) {
        return ((TextView) photo.getView().findViewById(id)).getText().toString();
    }

    /** The colour rounded to full channels, so JPEG noise does not count. */
    private static int pure(int pixel) {
        // Each channel above 200 becomes 255, below 60 becomes 0, and anything else 128; a noisy
        // red such as (250, 12, 8) gives Color.RED, while a channel of 130 gives 128 and fails the
        // match.
        return Color.rgb(Color.red(pixel) > 200 ? 255 : Color.red(pixel) < 60 ? 0 : 128,
                Color.green(pixel) > 200 ? 255 : Color.green(pixel) < 60 ? 0 : 128,
                Color.blue(pixel) > 200 ? 255 : Color.blue(pixel) < 60 ? 0 : 128);
    }

    private static void assertStored(int profileId, File jpeg) throws Exception {
        JSONObject profile = Backend.record("profiles", profileId);
        assertEquals(jpeg.length(), profile.getLong("image_bytes"));
        // BigInteger(1, …) reads the digest as a positive number, and %064x pads it back to 64
        // lowercase hex digits, so leading zero bytes still match the stored hex.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(jpeg.toPath())))), profile.getString("image_sha256"));
    }
}
