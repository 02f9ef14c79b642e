/*
 * Drives the invite, create-account, login and forgot-password screens of a launched MainActivity
 * against the test backend, through the type and tap steps of AppSteps. Each test stores its
 * activity in mActivity before typing, because those steps look views up there. Some tests click
 * with performClick instead of tap so that no idle runs, leaving a request in flight while the
 * activity is paused, stopped, destroyed or the screen is cancelled. Results are then read from
 * the views, toasts, the managers' cached user and profile, and records on the backend.
 */
package com.renbetec.bactrackviewtest;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.CreateAccountFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.InviteCodeFragment;
import com.renbetec.bactrackviewtest.fragments.LoginFragment;
import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.UserManager;
import com.renbetec.bactrackviewtest.testsupport.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppSteps {

    @Test
    public void inviteCodeShowsTheBackendsMessageOrOpensCreateAccount() throws Exception {
        MainActivity activity = mActivity = launch();
        // A valid code with extra characters after it is still answered with the backend's
        // invalid-code message.
        type(R.id.invite_code_field, "WELCOME1&x=1");
        tap(R.id.invite_continue_button);
        waitUntil("unknown code", () -> "That invite code is not valid.".equals(text(activity, R.id.invite_error_text_view)));
        // A blank code gets a message from the app itself, not from the backend.
        type(R.id.invite_code_field, "");
        tap(R.id.invite_continue_button);
        waitUntil("blank code", () -> "Please enter an invite code.".equals(text(activity, R.id.invite_error_text_view)));

        openCreateAccount(activity, "WELCOME1");
        // Once the invite is accepted, the email field is already filled with the email the invite
        // carries.
        assertEquals("dana@example.com", text(activity, R.id.create_account_email_field));
    }

    @Test
    public void createAccountNeedsMatchingPasswordsThenLogsInAndAsksForAPhoto() throws Exception {
        grantEverything();
        installCameras();
        MainActivity activity = mActivity = launch();
        openCreateAccount(activity, "WELCOME1");
        type(R.id.create_account_username_field, "dana");
        type(R.id.create_account_password_field, "danapass1");
        type(R.id.create_account_password2_field, "danapass2");
        // Mismatched passwords are caught on the screen: the second password's label changes and
        // nothing logs in.
        tap(R.id.create_account_submit_button);
        assertEquals("PASSWORDS MUST MATCH", text(activity, R.id.create_account_password2_label));

        type(R.id.create_account_username_field, "alice");
        type(R.id.create_account_password2_field, "danapass1");
        tap(R.id.create_account_submit_button);
        // A name already in use is refused by the backend, and its message comes up as a toast
        // while the user stays logged out.
        waitUntil("taken", () -> "That username is already taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.sharedUserManager(app).getIsLoggedIn());

        type(R.id.create_account_username_field, "dana");
        // Nothing holds focus when submit is tapped.
        shadowOf(activity).setCurrentFocus(null);
        tap(R.id.create_account_submit_button);
        waitUntil("photo step", () -> visible(activity, PhotoUploadFragment.class) != null);
        assertEquals("dana", UserManager.sharedUserManager(app).getLoggedInUser().getUsername());
        // The new account's profile, id 14, is cached by the time the photo step shows.
        assertEquals(14, ProfileManager.sharedProfileManager(app).getCachedProfile().getId());
        // The backend now holds the new user as record 4.
        JSONObject dana = Backend.record("users", 4);
        assertEquals("dana", dana.getString("username"));
    }

    @Test
    public void accountWhoseProfileArrivesWhileTheAppIsAwayShowsThePhotoStepOnReturn() throws Exception {
        MainActivity activity = mActivity = launch();
        openCreateAccount(activity, "WELCOME1");
        type(R.id.create_account_username_field, "dana");
        type(R.id.create_account_password_field, "danapass1");
        type(R.id.create_account_password2_field, "danapass1");
        // performClick without idle, so the account request is still pending when the activity
        // stops.
        activity.findViewById(R.id.create_account_submit_button).performClick();
        lastController().pause().stop();
        // The fragment is looked up by tag, because it is added while the activity is stopped and
        // is only checked for visibility after the resume.
        waitUntil("photo step", () -> activity.getSupportFragmentManager().findFragmentByTag("photo_upload_fragment") != null);
        lastController().restart().resume();
        idle();
        assertNotNull(visible(activity, PhotoUploadFragment.class));
    }

    @Test
    public void logInCancelsOrShowsTheBackendsMessageOrGoesHome() throws Exception {
        MainActivity activity = mActivity = launch();
        // Opening the login screen and cancelling it must leave the invite screen showing.
        tap(R.id.invite_login_text_view);
        tap(R.id.login_cancel_link);
        assertNull(visible(activity, LoginFragment.class));
        assertNotNull(visible(activity, InviteCodeFragment.class));

        tap(R.id.invite_login_text_view);
        enterLogin("alice", "wrongpass");
        // A wrong password shows the backend's message on the login screen and does not log in.
        waitUntil("error", () -> "Incorrect username or password.".equals(text(activity, R.id.login_error_message)));
        assertFalse(UserManager.sharedUserManager(app).getIsLoggedIn());

        enterLogin("alice", "alicepass1");
        waitUntil("home", () -> visible(activity, HomeScreenFragment.class) != null);
        // Home shows the profile's full name, and profile 11 is cached.
        assertEquals("Alice Archer", text(activity, R.id.full_name_text_view));
        assertEquals(11, ProfileManager.sharedProfileManager(app).getCachedProfile().getId());
    }

    @Test
    public void cancelWhileTheProfileLoadsStaysOnTheInviteScreen() throws Exception {
        MainActivity activity = mActivity = launch();
        tap(R.id.invite_login_text_view);
        enterLogin("alice", "alicepass1");
        // Waits only for the login, so the profile request is still outstanding when cancel is
        // clicked.
        waitUntil("login", () -> UserManager.sharedUserManager(app).getIsLoggedIn());
        activity.findViewById(R.id.login_cancel_link).performClick();
        // Runs the cancel's fragment transaction now, so settle then lets the late profile reply
        // arrive after the invite screen is back.
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertNull(visible(activity, HomeScreenFragment.class));
        assertNotNull(visible(activity, InviteCodeFragment.class));
    }

    @Test
    public void closingTheAppDuringTheInviteLookupStopsItsWork() throws Exception {
        mActivity = launch();
        type(R.id.invite_code_field, "WELCOME1");
        mActivity.findViewById(R.id.invite_continue_button).performClick();
        // The activity is destroyed before any idle, while the invite lookup is still pending.
        lastController().pause().stop().destroy();
        settle();
        // The timer is read by reflection because the test needs to know whether it was cancelled.
        Timer uploads = ReflectionHelpers.getField(mActivity, "mCheckOnReadingsTimer");
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so success here means it is still alive.
            uploads.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("the upload timer outlived the activity");
        } catch (IllegalStateException cancelled) {
            // cancelled in onDestroy
        }
    }

    @Test
    public void forgotPasswordToastsForBlankUnknownAndKnownEmails() throws Exception {
        // A second account with an email is made first, so that two known addresses are tried.
        acceptInvite("WELCOME1", "dana", "danapass1", "dana@example.com");
        MainActivity activity = mActivity = launch();
        tap(R.id.invite_login_text_view);
        String sent = "Password reset instructions were sent to your email.";
        // Each case is an email to enter and the toast it must produce; the last two share one
        // message.
        String[][] cases = {{"", "Please enter your email address."},
                {"nobody@example.com", "No account uses that email address."},
                {"alice@example.com", sent}, {"dana@example.com", sent}};
        for (String[] c : cases) {
            tap(R.id.login_forgot_account_link);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            editText(dialog.getWindow().getDecorView()).setText(c[0]);
            // Reset before each click, or the previous case's identical toast would end the wait
            // at once.
            ShadowToast.reset();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(c[1], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Each known address is asked for exactly once, so each user's reset count ends at 1.
        assertEquals(1, Backend.record("users", 1).getInt("password_resets"));
        assertEquals(1, Backend.record("users", 4).getInt("password_resets"));
    }

    @Test
    public void learnMoreOpensTheFaqInABrowser() {
        MainActivity activity = mActivity = launch();
        tap(R.id.invite_learn_more_text_view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.testgroup.example/pages/view-faq", intent.getDataString());
    }

    /**
     * Leaves the create-account screen showing; the callers then fill it in.
     */
    private void openCreateAccount(MainActivity activity, String code) throws Exception {
        type(R.id.invite_code_field, code);
        tap(R.id.invite_continue_button);
        waitUntil("create account", () -> visible(activity, CreateAccountFragment.class) != null);
    }

    private void enterLogin(String username, String password) {
        type(R.id.login_username_field, username);
        type(R.id.login_password_field, password);
        tap(R.id.login_login_button);
    }

    /**
     * Depth-first search for the first EditText under a view, returning null when none is found; a
     * view that is not a ViewGroup ends the loop at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
