/*
 * Checks two account rules against the app's shared managers. The first is which text a failed
 * network call shows: the backend's own message when the body carries one, else a fixed message
 * chosen by the kind of failure. The second is that a stored login survives a restart, that
 * requests are signed only as that user, and that logout clears the user and the signed request
 * queue so the next login works as someone else.
 */
package com.renbetec.bactrackviewtest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.OAuthRequestQueueSingleton;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;
import com.renbetec.bactrackviewtest.models.Util;
import com.renbetec.bactrackviewtest.testsupport.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTest {

    @Test
    public void errorTextIsTheBackendsOwnElseAPlainOneForTheKindOfFailure() {
        // A 400 whose body maps a field to a list of messages yields that list's message as the
        // shown text.
        assertEquals("That username is already taken.", Util.getErrorMessageFromVolleyError(
                new ServerError(response(400, "{\"username\": [\"That username is already taken.\"]}"))));
        // A body that is not JSON falls back to the generic server message for a 5xx failure.
        assertEquals("The server had a problem. Please try again later.",
                Util.getErrorMessageFromVolleyError(new ServerError(response(502, "<html>Bad gateway</html>"))));
        // An empty detail string is not shown; the auth failure gets the fixed log-in-again text
        // instead.
        assertEquals("Your login could not be verified. Please log in again.",
                Util.getErrorMessageFromVolleyError(new AuthFailureError(response(401, "{\"detail\": \"\"}"))));
        // Errors built with no response can only be told apart by their class, so each gets its
        // own fixed text.
        assertEquals("No internet connection. Please check your connection and try again.",
                Util.getErrorMessageFromVolleyError(new NoConnectionError()));
        assertEquals("The server took too long to respond. Please try again.",
                Util.getErrorMessageFromVolleyError(new TimeoutError()));
    }

    @Test
    public void loginOutlivesARestartSignsAsThatUserOnlyAndLogoutHandsOverToTheNextUser() throws Exception {
        loggedInBefore("alice", "alicepass1");
        // The login is stored before this restart, so everything below relies on state that
        // outlived it.
        freshAppAndBackend();

        MainActivity activity = launch();
        UserManager users = UserManager.sharedUserManager(app);
        User alice = users.getLoggedInUser();
        assertEquals(1, alice.getId());
        assertEquals("alice@example.com", alice.getEmail());
        assertEquals(11, fetchProfile(activity, 1).getId());
        // A one-element array lets the callback's result be read back from the wait's lambda,
        // since a lambda can only capture effectively final locals.
        Object[] box = new Object[1];
        // User 2's profile is asked for while user 1 is signed in; the callback gets the refusal
        // as a string prefixed with ERROR rather than a Profile.
        ProfileManager.sharedProfileManager(activity).getProfileWithUserIdAndCallback(2, "t", into(box));
        waitUntil("refusal", () -> box[0] != null);
        assertEquals("ERROR You do not have permission to do this.", box[0]);

        users.logout();
        assertFalse(users.getIsLoggedIn());
        assertNull(users.getLoggedInUser());
        assertNull(OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(app).getRequestQueueForLoggedInUser());
        // Cleared first, or the old refusal string would end the wait below at once, before the
        // login callback ran.
        box[0] = null;
        users.loginWithUsernameAndPasswordWithCallback("bob", "bobpass1", "t", into(box));
        waitUntil("login", () -> box[0] != null);
        // User 2's profile now loads, so the queue made at this login signs as the new user.
        assertEquals("Bob", fetchProfile(activity, 2).getFirstName());
    }

    /**
     * Blocks until the callback fills the box, then casts; a refusal string here would fail with a
     * ClassCastException.
     */
    private static Profile fetchProfile(MainActivity activity, int userId) throws Exception {
        Object[] box = new Object[1];
        ProfileManager.sharedProfileManager(activity).getProfileWithUserIdAndCallback(userId, "t", into(box));
        waitUntil("profile", () -> box[0] != null);
        return (Profile) box[0];
    }

    /**
     * Builds a response with a UTF-8 body, no headers and the not-modified flag false, as the
     * error classes above need.
     */
    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), Collections.emptyMap(), false);
    }
}
