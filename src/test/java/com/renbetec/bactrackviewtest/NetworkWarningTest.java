/*
 * Tests the banner that warns about a lost network connection, which the app updates when it
 * receives connectivity broadcasts. network() rewrites the shadow ConnectivityManager's mobile,
 * Wi-Fi and active network info, then sends a broadcast and idles, so the app re-reads the new
 * state before the assertions run. The banner is a view of the activity, so the same view object
 * is checked after moving to the edit-account screen.
 */
package com.renbetec.bactrackviewtest;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.EditAccountFragment;
import com.renbetec.bactrackviewtest.testsupport.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkWarningTest extends AppTest {

    @Test
    public void lostConnectionShowsTheWarningOnEveryScreenUntilItIsBack() throws Exception {
        MainActivity activity = launchLoggedIn("alice", "alicepass1");
        View warning = activity.findViewById(R.id.network_connect_warning);
        assertEquals(View.GONE, warning.getVisibility());

        // A drop is announced with CONNECTIVITY_ACTION and the return with the Wi-Fi state action,
        // so both broadcasts must reach the app's handler.
        network(false, ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(View.VISIBLE, warning.getVisibility());
        activity.findViewById(R.id.homescreen_image_button).performClick();
        idle();
        assertNotNull(visible(activity, EditAccountFragment.class));
        // The warning stays visible after the fragment change because it belongs to the activity
        // layout, not to a fragment.
        assertEquals(View.VISIBLE, warning.getVisibility());

        network(true, WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void wifiOnlyDeviceShowsHomeWithoutTheWarning() throws Exception {
        // Wi-Fi is set up before launch so the app's first check sees a connection.
        network(true, WifiManager.WIFI_STATE_CHANGED_ACTION);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile radio: the system has no network info for that type.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainActivity activity = launchLoggedIn("alice", "alicepass1");
        assertEquals(View.GONE, activity.findViewById(R.id.network_connect_warning).getVisibility());
    }

    /** The host's part: mobile and Wi-Fi go down or up, then the system's broadcast. */
    private void network(boolean up, String broadcast) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state and the coarse state always move together: both CONNECTED or both
        // DISCONNECTED.
        NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The arguments are the detailed state, the type, subtype 0, available set to true, and
        // the coarse state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The active network is the Wi-Fi entry both when it is up and when it is down.
        shadowOf(manager).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(broadcast));
        // Lets the app's receiver run on the looper before the caller asserts anything.
        idle();
    }
}
