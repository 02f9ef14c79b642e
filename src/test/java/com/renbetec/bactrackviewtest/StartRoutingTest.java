/*
 * Checks which first screen MainActivity chooses from the stored login, the cached profile and the
 * time of the last submitted reading. With no login it shows the invite-code screen. A cached
 * profile shows the first-test screen until a submission time is stored, then home. A missing
 * profile is fetched, and a failing fetch shows the server's message as a toast and signs out.
 */
package com.renbetec.bactrackviewtest;

import android.content.Context;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.InviteCodeFragment;
import com.renbetec.bactrackviewtest.fragments.TakeFirstTestFragment;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest extends AppSteps {

    @Test
    public void signedOutStartShowsInviteCode() {
        MainActivity activity = launch();
        assertNotNull(visible(activity, InviteCodeFragment.class));
        assertNull(UserManager.sharedUserManager(app).getLoggedInUser());
    }

    @Test
    public void cachedProfileWithPhotoShowsFirstTestUntilAReadingWasSubmittedThenHome() throws Exception {
        signIn(launch(), "alice", "alicepass1");
        // Clears the singletons and restarts the backend but keeps the saved preferences, so the
        // next launch starts from the cached login and profile as a restarted app would.
        freshAppAndBackend();
        MainActivity first = launch();
        assertNotNull(visible(first, TakeFirstTestFragment.class));
        assertNull(visible(first, HomeScreenFragment.class));

        // Storing any submission time under "reading_last_submitted" switches the start screen
        // from the first test to home.
        app.getSharedPreferences("ProfileManager", Context.MODE_PRIVATE).edit()
                .putLong("reading_last_submitted", System.currentTimeMillis()).commit();
        freshAppAndBackend();
        MainActivity activity = launch();
        HomeScreenFragment home = visible(activity, HomeScreenFragment.class);
        assertNotNull(home);
        // The name shown on home comes from the profile cached by signIn.
        assertEquals("Alice Archer", ((TextView) home.getView().findViewById(R.id.full_name_text_view)).getText().toString());
    }

    @Test
    public void signedInWithoutCachedProfileFetchesIt() throws Exception {
        acceptInvite("WELCOME2", "erin", "erinpass1", "erin@example.com");
        MainActivity activity = launchLoggedIn("erin", "erinpass1");
        assertEquals("Erin Ellis", text(activity, R.id.full_name_text_view));
        // Checks that the profile fetched at start is also cached.
        assertEquals(15, ProfileManager.sharedProfileManager(activity).getCachedProfile().getId());
    }

    @Test
    public void failingProfileFetchToastsAndSignsOut() throws Exception {
        // A stored user id with credentials the backend rejects makes the app route as signed in
        // at first.
        app.getSharedPreferences("UserManager", Context.MODE_PRIVATE).edit().putInt("user_id", 1)
                .putString("account_key", "tok-gone").putString("account_secret", "sec-gone").commit();
        MainActivity activity = launch();
        // Right after launch the invite screen is absent; it appears only once the profile fetch
        // fails.
        assertNull(visible(activity, InviteCodeFragment.class));
        waitUntil("sign-out", () -> visible(activity, InviteCodeFragment.class) != null);
        // The toast shows the server's error text as it was received.
        assertEquals("Authentication credentials were not valid.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.sharedUserManager(app).getIsLoggedIn());
    }
}
