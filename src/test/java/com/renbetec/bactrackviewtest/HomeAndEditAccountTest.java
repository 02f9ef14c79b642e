/*
 * Robolectric tests that log a user in through MainActivity and compare the home screen and the
 * edit-account screen with records read back through Backend.record. They cover the next-test time
 * text, the downloaded and cached profile photo, the profile and manager fields on edit account
 * with the manager mailto link, and an account created from an invite. openEditAccount and
 * closeEditAccount hold the shared tap, idle, wait and assert steps; closeEditAccount taps a
 * button on the edit screen, so it only works after openEditAccount has shown that screen.
 */
package com.renbetec.bactrackviewtest;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.EditAccountFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndEditAccountTest extends AppSteps {

    @Test
    public void homeShowsTheNextTestTime() throws Exception {
        // Sets the emulated system clock to the JVM's wall clock, because the expected text below
        // uses new Date(); if the two clocks disagreed, the app and the test could choose
        // different branches between "Today" and the weekday.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = launchLoggedIn("carol", "carolpass1");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = utc.parse(Backend.record("requests", 502).getString("start_time"));
        String time = new SimpleDateFormat("h:mm a").format(start);
        assertEquals("Carol Cruz", text(activity, R.id.full_name_text_view));
        assertEquals("NEXT TEST", text(activity, R.id.next_test_text_view));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // The app shows "3:30 PM Today" when the start falls on the current local calendar day,
        // and otherwise the time, a comma and the weekday, such as "3:30 PM, Friday"; both sides
        // of the comparison use the same yyyyMMdd day key.
        assertEquals(day.format(start).equals(day.format(new Date())) ? time + " Today"
                : time + ", " + new SimpleDateFormat("EEEE").format(start), text(activity, R.id.next_test_time_text_view));
    }

    @Test
    public void homeDownloadsThePhotoWhichOpensEditAccount() throws Exception {
        MainActivity activity = launchLoggedIn("alice", "alicepass1");
        // alice has no scheduled request, so the home screen shows the placeholder instead of a
        // time.
        assertEquals("No Test Scheduled", text(activity, R.id.next_test_time_text_view));
        // The photo downloads asynchronously, so the drawable may only be read after
        // isImageDownloaded reports true.
        waitUntil("photo", activity::isImageDownloaded);
        ImageView photo = activity.findViewById(R.id.homescreen_image_button);
        // assertSame requires the image button to show the exact bitmap object held in the
        // activity's cache.
        assertSame(activity.cachedBitmap.bitmap, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        // The cache key is the full URL: the fixed host followed by profile 11's relative
        // image_url.
        assertEquals("https://app.testgroup.example" + Backend.record("profiles", 11).getString("image_url"), activity.cachedBitmap.key);

        photo.performClick();
        // Runs the queued main-looper work so the fragment transaction started by the click is
        // committed before the lookup.
        idle();
        assertNotNull(visible(activity, EditAccountFragment.class));
    }

    @Test
    public void editAccountShowsUserProfileAndManagerThenDoneReturnsHome() throws Exception {
        MainActivity activity = launchLoggedIn("alice", "alicepass1");
        // Waits for the home photo download before opening edit account, so the edit screen is
        // opened with the photo already downloaded.
        waitUntil("photo", activity::isImageDownloaded);
        openEditAccount(activity, "Alice Archer");
        assertEquals("alice", text(activity, R.id.edit_account_username_textview));
        assertEquals("alice@example.com", text(activity, R.id.edit_account_email_textview));
        assertEquals("555-0101", text(activity, R.id.edit_account_phonenumber_textview));
        ImageView photo = activity.findViewById(R.id.edit_account_photo_imageview);
        // The edit screen sets its image asynchronously, so the test polls until the drawable is a
        // BitmapDrawable that has a non-null bitmap.
        waitUntil("edit photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);

        activity.findViewById(R.id.edit_account_contact_manager).performClick();
        // The shadow records the started intent instead of launching a mail app.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("manager@example.com", mail.getData().getSchemeSpecificPart().split("\\?")[0]);

        closeEditAccount(activity);
    }

    @Test
    public void accountMadeFromAnInviteLogsInToHomeAndEditAccount() throws Exception {
        acceptInvite("WELCOME3", "finn", "finnpass1", "finn@example.com");
        // logIn leaves the activity it drove in mActivity, and the test reads that field on the
        // next line.
        logIn("finn", "finnpass1");
        MainActivity activity = mActivity;
        assertEquals("Finn Ford", text(activity, R.id.full_name_text_view));

        openEditAccount(activity, "Finn Ford");
        assertEquals("finn", text(activity, R.id.edit_account_username_textview));
        assertEquals("finn@example.com", text(activity, R.id.edit_account_email_textview));
        assertEquals("555-0106", text(activity, R.id.edit_account_phonenumber_textview));
        closeEditAccount(activity);
    }

    private static void openEditAccount(MainActivity activity, String fullName) throws Exception {
        activity.findViewById(R.id.homescreen_image_button).performClick();
        idle();
        // The full name arrives after the profile is fetched, so it is polled as the sign that the
        // edit screen is filled; the manager email is checked only after that.
        waitUntil("profile", () -> fullName.equals(text(activity, R.id.edit_account_fullname_textview)));
        assertEquals("manager@example.com", text(activity, R.id.edit_account_contact_manager));
    }

    private static void closeEditAccount(MainActivity activity) throws Exception {
        activity.findViewById(R.id.edit_account_done_button).performClick();
        idle();
        // Done must remove the edit fragment and leave the home fragment visible again.
        assertNull(visible(activity, EditAccountFragment.class));
        assertNotNull(visible(activity, HomeScreenFragment.class));
    }
}
