package com.renbetec.bactrackviewtest;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest extends AppSteps {

    private Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentByTag("get_permissions_fragment");
    }

    private String problem() {
        return ((TextView) screen().getView().findViewById(R.id.permissions_problem_text_id)).getText().toString();
    }

    private void tapScreen() {
        screen().getView().performClick();
        idle();
    }

    @Test
    public void missingCameraPermissionCoversThePhotoStepUntilGranted() throws Exception {
        grantEverything();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        newAccountToPhotoStep();
        waitUntil("permissions screen", () -> screen() != null && screen().isVisible());
        assertEquals(app.getString(R.string.camera_access_required), problem());

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The system answers the app's request: all granted (PERMISSION_GRANTED is 0).
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
        assertNull(screen());
        assertNotNull(visible(mActivity, PhotoUploadFragment.class));
    }

    @Test
    public void gpsOffIsNamedFirstAndEachTapFixesTheFirstBlockingCondition() throws Exception {
        grantEverything();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        newAccountToPhotoStep();
        waitUntil("permissions screen", () -> screen() != null && screen().isVisible());
        assertEquals(app.getString(R.string.enable_location_services_short), problem());

        tapScreen();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapScreen();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tapScreen();
        assertNull(screen());
    }
}
