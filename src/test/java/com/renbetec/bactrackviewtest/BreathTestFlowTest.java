/*
 * Runs the breath test on a signed-in account from the pre-test screen through the test screen and
 * results to home, using the host shadows for the session and the recorder. System properties set
 * before a test supply the reading, the battery level and, in one test, a device failure; the
 * assertions check these values come back on screen, in the stored upload queue and on the
 * backend. Simulated time is advanced in 100 ms steps by passUntil, and testScreen hands the
 * camera preview a surface so that the recording can start. The tests also cover a video file that
 * cannot be made, a device failure, back and cancel on a voluntary test, the test window and
 * Bluetooth off.
 */
package com.renbetec.bactrackviewtest;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.BACPreTestFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.TakeFirstTestFragment;
import com.renbetec.bactrackviewtest.fragments.TestResultsFragment;
import com.renbetec.bactrackviewtest.readingFlow.fragments.BACTestFragment;
import com.renbetec.bactrackviewtest.readingFlow.views.BlowProgressView;
import com.renbetec.bactrackviewtest.testsupport.AppTest;
import com.renbetec.bactrackviewtest.testsupport.Backend;
import com.renbetec.bactrackviewtest.testsupport.HostShadows;
import com.renbetec.bactrackviewtest.views.BatteryLevelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The breath test from the pre-test screen through the test screen and results to home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.Session.class, HostShadows.Recorder.class})
public class BreathTestFlowTest extends AppTest {

    @Before
    public void hostIsReady() {
        grantEverything();
        installCameras();
        // These values come back below as the reading's 0.042 and the battery view's level of 1.
        System.setProperty("wellafen.bac", "0.042");
        System.setProperty("wellafen.battery", "1");
    }

    @After
    public void defaultBattery() {
        System.clearProperty("wellafen.battery");
    }

    @Test
    public void firstTestIsRecordedSavedOnceAndEndsAtHome() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This passive fix is the location the uploaded reading must carry, since the later fix
        // comes only on the results screen.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(40.5, -74.25));
        MainActivity activity = firstTestScreen();
        final JSONArray[] queue = new JSONArray[1];
        final long[] firstDelta = new long[1];
        // The queue is captured when the results view is created, that is, after the reading is
        // saved and before the flow moves on to home.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof TestResultsFragment) {
                    try {
                        queue[0] = storedQueue();
                        // The first sample's duration in the recorded video; 3000 is asserted
                        // below.
                        firstDelta[0] = firstSampleDelta(queue[0].getJSONObject(0).getJSONObject("reading").getString("video_path"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    // a GPS fix that comes in on the results screen saves nothing more
                    shadowOf(locations).simulateLocation(location(41, -75));
                }
            }
        }, false);

        activity.findViewById(R.id.take_first_test_button).performClick();
        idle();
        BACPreTestFragment preTest = visible(activity, BACPreTestFragment.class);
        assertNotNull(preTest);
        assertEquals(View.VISIBLE, preTest.getView().findViewById(R.id.bacpretest_spinner_view).getVisibility());

        View view = testScreen(activity).getView();
        assertEquals(1, ((BatteryLevelView) view.findViewById(R.id.bactest_battery_level_view)).currentBatteryLevel);
        passUntil("countdown", () -> text(view, R.id.bactest_countdown_text).equals("1"));
        // At countdown 1 the status still reads get ready.
        assertEquals(app.getString(R.string.reading_get_ready), text(view, R.id.bactest_status_text));
        // Back during the countdown must not stop the test, as the following wait for blow now
        // shows.
        activity.onBackPressed();
        passUntil("blow", () -> text(view, R.id.bactest_status_text).equals(app.getString(R.string.reading_blow_now)));
        BlowProgressView lights = view.findViewById(R.id.bactest_blow_progress_view);
        // One light is lit when blowing starts, and all of them by the time analysis begins.
        assertEquals(1, lit(lights));
        passUntil("analyzing", () -> text(view, R.id.bactest_status_text).equals(app.getString(R.string.reading_analyzing)));
        assertEquals(lights.getChildCount(), lit(lights));
        passUntil("results, then home", () -> visible(activity, HomeScreenFragment.class) != null);

        // One entry only: the fix on the results screen added nothing.
        assertEquals(1, queue[0].length());
        JSONObject saved = queue[0].getJSONObject(0);
        // A voluntary test is queued with request_id -1, and the backend records it with a null
        // request_id.
        assertEquals(-1, saved.getInt("request_id"));
        assertEquals(0.042, saved.getJSONObject("reading").getDouble("bac_level"), 1e-6);
        assertEquals(3000, firstDelta[0]);

        JSONObject reading = uploaded();
        assertEquals(11, reading.getInt("profile"));
        assertEquals(0.042, reading.getDouble("bac_level"), 1e-6);
        assertEquals("WF100-000123", reading.getString("device_id"));
        assertEquals("WF100", reading.getString("alcohol_device_model"));
        assertEquals(TimeZone.getDefault().getID(), reading.getString("timezone"));
        assertTrue(reading.getInt("video_bytes") > 0);
        assertEquals(40.5, reading.getJSONArray("location").getDouble(0), 1e-9);
        assertEquals(-74.25, reading.getJSONArray("location").getDouble(1), 1e-9);
        assertTrue(reading.isNull("request_id"));
        // After the first reading, the activity no longer treats this as the first test for a new
        // account.
        assertFalse(activity.firstTestForAccountCreation());
    }

    @Test
    public void aVideoFileThatCannotBeMadeStillEndsAtHome() throws Exception {
        MainActivity activity = firstTestScreen();
        // A plain file where the app's storage folder belongs: no Movies folder can be made in it.
        File storage = app.getExternalFilesDir(null);
        // delete succeeds only on an empty folder; the assertion proves the folder was replaced by
        // a file.
        assertTrue(storage.delete() && storage.createNewFile());
        activity.findViewById(R.id.take_first_test_button).performClick();
        idle();
        testScreen(activity);
        passUntil("results, then home", () -> visible(activity, HomeScreenFragment.class) != null);
    }

    @Test
    public void deviceFailureReturnsToPreTest() throws Exception {
        // The failure property makes the device fail at the blow step.
        System.setProperty("wellafen.fail", "blow");
        MainActivity activity = firstTestScreen();
        activity.findViewById(R.id.take_first_test_button).performClick();
        idle();
        testScreen(activity);
        passUntil("device error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.reading_device_error, "The breathalyzer could not measure the blow."),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(visible(activity, BACPreTestFragment.class));
        assertNull(visible(activity, BACTestFragment.class));
        // No queue was ever stored, so the failed test saved nothing.
        assertNull(storedQueue());
    }

    @Test
    public void aVoluntaryTestIsLeftByBackOrCancel() throws Exception {
        MainActivity activity = firstTestScreen();
        activity.findViewById(R.id.take_first_test_button).performClick();
        idle();
        // Back on the pre-test screen of a voluntary test returns home.
        activity.onBackPressed();
        idle();
        assertNotNull(visible(activity, HomeScreenFragment.class));
        activity.findViewById(R.id.take_test_button).performClick();
        idle();
        visible(activity, BACPreTestFragment.class).getView().findViewById(R.id.bacpretest_cancel_button).performClick();
        idle();
        // Two simulated seconds after cancel, no late connection may bring up the test screen.
        pass(2000);
        assertNotNull(visible(activity, HomeScreenFragment.class));
        assertNull(visible(activity, BACPreTestFragment.class));
        assertNull("disconnected", visible(activity, BACTestFragment.class));
    }

    @Test
    public void backIsIgnoredOnThePreTestScreenInsideTheTestWindow() throws Exception {
        signIn(launch(), "bob", "bobpass1");
        // After signing in, this account's next launch opens straight on the pre-test screen with
        // cancel shown, and back leaves the same fragment in place.
        MainActivity activity = launch();
        BACPreTestFragment preTest = visible(activity, BACPreTestFragment.class);
        assertEquals(View.VISIBLE, preTest.getView().findViewById(R.id.bacpretest_cancel_button).getVisibility());
        activity.onBackPressed();
        idle();
        assertSame(preTest, visible(activity, BACPreTestFragment.class));
        // The test screen still comes up after the ignored back.
        testScreen(activity);
    }

    @Test
    public void bluetoothOffIsNamedAndNothingConnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = firstTestScreen();
        activity.findViewById(R.id.take_first_test_button).performClick();
        idle();
        BACPreTestFragment preTest = visible(activity, BACPreTestFragment.class);
        assertEquals(app.getString(R.string.reading_problem_bluetooth_off), text(preTest.getView(), R.id.bacpretest_status_text));
        // With Bluetooth off, the spinner is hidden, and two seconds later the same pre-test
        // screen is still there.
        assertEquals(View.INVISIBLE, preTest.getView().findViewById(R.id.bacpretest_spinner_view).getVisibility());
        pass(2000);
        assertSame(preTest, visible(activity, BACPreTestFragment.class));
    }

    /** Alice signed in with a photo and no reading yet: the app starts on the first-test screen. */
    private MainActivity firstTestScreen() throws Exception {
        // The first launch signs in; only the second launch is checked for the first-test screen.
        signIn(launch(), "alice", "alicepass1");
        MainActivity activity = launch();
        assertNotNull(visible(activity, TakeFirstTestFragment.class));
        return activity;
    }

    /** Waits for the connection; the host gives the test screen's camera preview its surface. */
    static BACTestFragment testScreen(MainActivity activity) throws Exception {
        passUntil("test screen", () -> visible(activity, BACTestFragment.class) != null);
        BACTestFragment test = visible(activity, BACTestFragment.class);
        TextureView view = test.getView().findViewById(R.id.bactest_auto_fit_texture_view);
        // The surface is set on the view and then reported to its listener at 720x1280, since in
        // the test nothing else makes it available.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
        idle();
        return test;
    }

    /** Lets simulated time pass until the condition holds. */
    static void passUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 100 ms step; at i == 200 the 200 steps have passed
        // 20,000 ms, so the wait gives up after 20 s.
        for (int i = 0; !condition.call(); i++) {
            if (i == 200) {
                throw new AssertionError("no " + what + " within 20 s");
            }
            pass(100);
        }
    }

    static JSONArray storedQueue() throws Exception {
        // Reads the saved upload queue from the app's shared preferences; null means nothing was
        // ever stored.
        String stored = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("Reading_Manager_User_Defaults", Context.MODE_PRIVATE).getString("stored_upload_readings", null);
        return stored == null ? null : new JSONArray(stored);
    }

    /** The one reading on the backend, once its video is up. */
    static JSONObject uploaded() throws Exception {
        // Waits until the first backend reading reports its video, then requires that it is the
        // only reading.
        waitUntil("reading with video", () -> {
            JSONArray readings = Backend.state().getJSONArray("readings");
            return readings.length() > 0 && readings.getJSONObject(0).getBoolean("has_video");
        });
        JSONArray readings = Backend.state().getJSONArray("readings");
        assertEquals(1, readings.length());
        return readings.getJSONObject(0);
    }

    private static long firstSampleDelta(String path) throws Exception {
        try (IsoFile iso = new IsoFile(path)) {
            TrackBox track = iso.getMovieBox().getBoxes(TrackBox.class).get(0);
            // Takes the time-to-sample box of the file's first track and returns the delta of its
            // first entry.
            return track.getMediaBox().getMediaInformationBox().getSampleTableBox().getTimeToSampleBox().getEntries().get(0).getDelta();
        }
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int lit(BlowProgressView lights) {
        // Counts the light views that are VISIBLE; 0 when the view has no children.
        int lit = 0;
        for (int i = 0; i < lights.getChildCount(); i++) {
            lit += lights.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return lit;
    }
}
