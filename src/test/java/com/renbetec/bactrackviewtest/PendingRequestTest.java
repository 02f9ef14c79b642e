/*
 * Robolectric tests for a test request that arrives by push while bob is signed in. The request is
 * due five minutes ago, so the pre-test screen opens without a cancel button. The app marks the
 * request received on the backend; the breath-test flow driven through BreathTestFlowTest's static
 * helpers then uploads a reading tied to the request, which clears the pending id and marks the
 * request completed. A request id the backend does not know shows a "Not found." toast, but the
 * pre-test screen stays and the test can still run. @Config installs the host's session and
 * recorder shadows, and @Before grants permissions and installs cameras before each test.
 */
package com.renbetec.bactrackviewtest;

import android.view.View;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.BACPreTestFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.models.RequestManager;
import com.renbetec.bactrackviewtest.testsupport.AppTest;
import com.renbetec.bactrackviewtest.testsupport.Backend;
import com.renbetec.bactrackviewtest.testsupport.HostShadows;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A due test request is marked received when its reading starts and completed when the reading is posted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.Session.class, HostShadows.Recorder.class})
public class PendingRequestTest extends AppTest {

    @Before
    public void hostIsReady() {
        grantEverything();
        installCameras();
        // The reading expected back as bac_level 0.042 matches the value set in this system
        // property.
        System.setProperty("wellafen.bac", "0.042");
    }

    @Test
    public void dueRequestIsReceivedAtTheStartAndCompletedByItsReading() throws Exception {
        MainActivity activity = bobGetsPush(501);
        BACPreTestFragment preTest = visible(activity, BACPreTestFragment.class);
        assertNotNull(preTest);
        // A due request hides the cancel button, so the user cannot skip the test.
        assertEquals(View.GONE, preTest.getView().findViewById(R.id.bacpretest_cancel_button).getVisibility());
        // The backend sets the received flag asynchronously, so it is polled; at this point the
        // request must not yet be completed.
        waitUntil("501 received", () -> Backend.record("requests", 501).getBoolean("received"));
        assertFalse(Backend.record("requests", 501).getBoolean("completed"));

        BreathTestFlowTest.testScreen(activity);
        BreathTestFlowTest.passUntil("home", () -> visible(activity, HomeScreenFragment.class) != null);
        JSONObject reading = BreathTestFlowTest.uploaded();
        assertEquals(501, reading.getInt("request_id"));
        assertEquals(0.042, reading.getDouble("bac_level"), 1e-6);
        // -1 in the shared RequestManager means that no request is pending; the completed flag is
        // read only after it is cleared.
        waitUntil("pending request cleared", () -> RequestManager.sharedRequestManager(app).getPendingRequestId() == -1);
        assertTrue(Backend.record("requests", 501).getBoolean("completed"));
    }

    @Test
    public void aRequestTheBackendDoesNotKnowIsToldAndTheTestGoesOn() throws Exception {
        // 599 is an id for which Backend holds no request, which is why the app shows the "Not
        // found." toast.
        MainActivity activity = bobGetsPush(599);
        waitUntil("toast", () -> "Not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(visible(activity, BACPreTestFragment.class));
        BreathTestFlowTest.testScreen(activity);
    }

    /** Bob signed in on the running app gets a push for a test request due 5 minutes ago. */
    private MainActivity bobGetsPush(int requestId) throws Exception {
        // Signs in on an activity that is already running instead of launching logged in, so the
        // push reaches a live, signed-in screen.
        MainActivity activity = launch();
        signIn(activity, "bob", "bobpass1");
        push(requestId, -5);
        return activity;
    }

    /** The push service delivers a test request starting the given minutes from now. */
    private void push(int requestId, int minutes) {
        // The zone is UTC, so the Z pattern writes "+0000"; SSSSSS writes the milliseconds padded
        // to six digits, for example 123 ms as "000123".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        deliver("title", "BAC test requested", "body", "Please take a BAC test now.",
                "request_id", Integer.toString(requestId),
                "scheduled_datetime", format.format(new Date(System.currentTimeMillis() + minutes * 60000L)));
    }
}
