/*
 * Tests the permissions screen, the fragment tagged "get_permissions_fragment", which covers the
 * new account's photo step while the camera permission is denied or while GPS or Bluetooth is off.
 * screen, problem and tapScreen read and tap that fragment, and answer() plays the system's reply
 * by feeding the recorded permission request back as an activity result. The tests check that a
 * denial keeps the screen and that only a tap asks again, that a grant removes it, that it
 * survives activity recreation, and that each tap deals with the first blocking condition, GPS
 * before Bluetooth.
 */
package com.renbetec.bactrackviewtest;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest extends AppSteps {

    private Fragment screen() {
        // Returns null once the screen has been removed, which the tests assert after the last
        // condition is fixed.
        return mActivity.getSupportFragmentManager().findFragmentByTag("get_permissions_fragment");
    }

    private String problem() {
        // The problem text names the condition that currently blocks the photo step.
        return ((TextView) screen().getView().findViewById(R.id.permissions_problem_text_id)).getText().toString();
    }

    private void tapScreen() {
        screen().getView().performClick();
        // Idle lets the tap's permission request or settings intent be recorded before the test
        // inspects the shadow.
        idle();
    }

    /** The system answers the app's open permission request with one result for all of them. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // There is one result slot for each requested permission, all set to the same value; for
        // two permissions and PERMISSION_DENIED this gives [-1, -1].
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The request is recorded as an activity started for a result, so the reply goes through
        // receiveResult with the standard permission-name and result extras.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** A new account reaches the photo step without the camera permission, and the permissions screen covers it. */
    private void cameraDeniedAtThePhotoStep() throws Exception {
        grantEverything();
        // Every permission is granted except the camera, so the camera is the only blocking
        // condition.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        newAccountToPhotoStep();
        waitUntil("permissions screen", () -> screen() != null && screen().isVisible());
    }

    @Test
    public void missingCameraPermissionCoversThePhotoStepUntilGranted() throws Exception {
        cameraDeniedAtThePhotoStep();
        assertEquals(app.getString(R.string.camera_access_required), problem());

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // The user denies: the screen stays and asks again only when tapped.
        answer(PackageManager.PERMISSION_DENIED);
        // assertSame: the denial must not trigger a new request on its own.
        assertSame(request, shadowOf(mActivity).getLastRequestedPermission());
        assertEquals(app.getString(R.string.camera_access_required), problem());
        tapScreen();
        // The tap must have recorded a fresh request object.
        assertNotSame(request, shadowOf(mActivity).getLastRequestedPermission());
        // The grant is made in the shadow app before the reply, so a later permission check agrees
        // with the result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNull(screen());
        assertNotNull(visible(mActivity, PhotoUploadFragment.class));
    }

    @Test
    public void permissionsScreenIsRestoredWhenTheSystemRecreatesTheActivity() throws Exception {
        cameraDeniedAtThePhotoStep();
        // recreate() destroys the old activity, so mActivity is replaced by the new one before
        // anything is read.
        mActivity = lastController().recreate().get();
        idle();
        assertEquals(app.getString(R.string.camera_access_required), problem());
    }

    @Test
    public void gpsOffIsNamedFirstAndEachTapFixesTheFirstBlockingCondition() throws Exception {
        grantEverything();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS and Bluetooth are both off; the screen must name location first.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        newAccountToPhotoStep();
        waitUntil("permissions screen", () -> screen() != null && screen().isVisible());
        assertEquals(app.getString(R.string.enable_location_services_short), problem());

        tapScreen();
        // The first tap opens the location settings; the test then enables GPS itself, as a user
        // would in settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapScreen();
        // With GPS on, Bluetooth becomes the first blocker, and the second tap switches the
        // adapter on directly.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tapScreen();
        // With nothing blocking, the third tap dismisses the screen.
        assertNull(screen());
    }
}
