/*
 * Checks how the app reacts to push messages and to token refreshes. Most tests deliver a message
 * through the incoming-message service with deliver. They then inspect the posted notification,
 * its channel's sound, the cached notification info, toasts and which fragment MainActivity shows.
 * Scheduled times come from the backend's request record through startOf and are formatted in
 * several shapes, so each assertion compares the exact instant the app parsed. A tap is simulated
 * by launching the notification's saved content intent as a new activity. The token tests run the
 * token service with a refresh intent and poll the backend's user record.
 */
package com.renbetec.bactrackviewtest;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.BACPreTestFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.InviteCodeFragment;
import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;
import com.renbetec.bactrackviewtest.fragments.TakeFirstTestFragment;
import com.renbetec.bactrackviewtest.models.FcmTokenService;
import com.renbetec.bactrackviewtest.models.NotificationInfo;
import com.renbetec.bactrackviewtest.models.NotificationInfoManager;
import com.renbetec.bactrackviewtest.models.RequestManager;
import com.renbetec.bactrackviewtest.testsupport.AppTest;
import com.renbetec.bactrackviewtest.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Before
    public void host() {
        // Grants the permissions and turns on Bluetooth LE and GPS on the fresh application before
        // each test here.
        grantEverything();
    }

    @Test
    public void laterTestRequestIsNotifiedWithTheAppSoundStoredAndAnnounced() throws Exception {
        MainActivity activity = launchLoggedIn("carol", "carolpass1");
        // The request's start_time has whole seconds. The formats below print no milliseconds, yet
        // the parsed instant can still equal start exactly.
        Date start = startOf(502);
        // The pattern puts six zero digits and a literal +0000 after the seconds, so a start of
        // 22:14:19 UTC is sent as "22:14:19.000000+0000" after the date.
        deliver("title", "BAC Test Requested", "body", "Take a test soon.", "request_id", "502",
                "scheduled_datetime", utc("yyyy-MM-dd HH:mm:ss'.000000+0000'").format(start));

        Notification notification = notification();
        assertEquals("BAC Test Requested", notification.extras.getString(Notification.EXTRA_TITLE));
        // The sound is checked on the notification's channel as an android.resource URI made from
        // the package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification_breathalyzer_1),
                manager().getNotificationChannel(notification.getChannelId()).getSound());
        NotificationInfo info = NotificationInfoManager.sharedNotificationInfoManager(app).getCachedNotifcationInfo();
        assertTrue(info.isValid() && info.isRequestTestReceived());
        assertEquals(502, info.getRequestId());
        assertEquals(start, info.getScheduledDateTime());
        // The expected text uses a 12-hour clock in the JVM's default zone, so 22:14 in that zone
        // reads "10:14 PM".
        assertEquals("Be ready to take a BAC test at " + new SimpleDateFormat("hh:mm a").format(start),
                ShadowToast.getTextOfLatestToast());
        // This request is not yet due, so the app stays on home and does not open the pre-test
        // screen, unlike the next test.
        assertNotNull(visible(activity, HomeScreenFragment.class));
        assertNull(visible(activity, BACPreTestFragment.class));
    }

    @Test
    public void dueTestRequestStartsTheReadingAndItsNotificationOpensItToo() throws Exception {
        MainActivity running = launchLoggedIn("bob", "bobpass1");
        Date start = startOf(501);
        deliver("title", "BAC Test Requested", "body", "Take a test now.", "request_id", "501",
                "scheduled_datetime", utc("yyyy-MM-dd HH:mm:ss'+0000'").format(start));
        waitUntil("pre-test", () -> visible(running, BACPreTestFragment.class) != null);
        // Polls the backend until the app has reported the request as received.
        waitUntil("request received", () -> Backend.record("requests", 501).getBoolean("received"));

        // The saved intent is the one the notification's PendingIntent would fire when tapped.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(501, tap.getIntExtra("request_id", -1));
        // The scheduled time travels in the intent as a serialized Date that must equal the parsed
        // start.
        assertEquals(start, tap.getSerializableExtra("scheduled_datetime"));
        // Launches a second MainActivity from the tap, next to the one already running.
        MainActivity opened = launch(tap);
        waitUntil("pre-test from the notification", () -> visible(opened, BACPreTestFragment.class) != null);
        assertTrue(opened.isFromNotification());
        assertEquals(501, RequestManager.sharedRequestManager(app).getPendingRequestId());
    }

    @Test
    public void scheduledTimeWithFractionAndANegativeOffsetOrAZoneLetterIsRead() throws Exception {
        Date start = startOf(502);
        // The Z pattern prints a numeric offset, so 22:14:19 UTC becomes "17:14:19.000000-0500" at
        // GMT-05:00.
        SimpleDateFormat eastern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.000000'Z");
        eastern.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        // The second string ends in a literal Z after the fraction, so one loop covers a negative
        // offset and a zone letter.
        for (String time : new String[]{eastern.format(start), utc("yyyy-MM-dd HH:mm:ss'.000000Z'").format(start)}) {
            // Each pass posts a new notification under the same id, and notification() then
            // returns the one just delivered.
            deliver("title", "BAC Test Requested", "body", "Take a test soon.", "request_id", "502", "scheduled_datetime", time);
            assertEquals(start, shadowOf(notification().contentIntent).getSavedIntent().getSerializableExtra("scheduled_datetime"));
        }
    }

    @Test
    public void photoRequestIsNotifiedStoredAndOpensThePhotoStep() throws Exception {
        MainActivity running = launchLoggedIn("gina", "ginapass1");
        // A photo request carries no request_id or scheduled time.
        deliver("title", "New Photo Requested", "body", "Please take a new photo.");
        assertEquals("New Photo Requested", notification().extras.getString(Notification.EXTRA_TITLE));
        NotificationInfo info = NotificationInfoManager.sharedNotificationInfoManager(app).getCachedNotifcationInfo();
        assertTrue(info.isValid());
        // The info is valid but is not marked as a test request, which separates photo pushes from
        // test pushes.
        assertFalse(info.isRequestTestReceived());
        waitUntil("photo step", () -> visible(running, PhotoUploadFragment.class) != null);

        MainActivity opened = launch(shadowOf(notification().contentIntent).getSavedIntent());
        waitUntil("photo step from the notification", () -> visible(opened, PhotoUploadFragment.class) != null);
    }

    @Test
    public void photoRequestLaunchWhileSignedOutShowsTheInviteScreen() {
        // Only the title extra is given and no login is stored, so the photo request still ends on
        // the invite-code screen.
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("title", "New Photo Requested"));
        assertNotNull(visible(activity, InviteCodeFragment.class));
    }

    @Test
    public void photoRequestWhoseProfileArrivesWhilePausedShowsTheFirstTestOnReturn() throws Exception {
        loggedInBefore("gina", "ginapass1");
        // build returns an uncreated controller, so the test drives each lifecycle step itself.
        ActivityController<MainActivity> controller = build(new Intent(app, MainActivity.class).putExtra("title", "New Photo Requested"));
        // The app goes to the background before the profile that it asked for arrives.
        controller.create().start().resume().pause().stop();
        MainActivity activity = controller.get();
        // The fragment tag is matched exactly as written, and finding it proves the profile reply
        // was handled while the activity was stopped.
        waitUntil("profile", () -> activity.getSupportFragmentManager().findFragmentByTag("take_first_test_fragmet") != null);
        // After restart and resume the fragment added while stopped must be the one shown.
        controller.restart().resume().visible();
        assertNotNull(visible(activity, TakeFirstTestFragment.class));
    }

    @Test
    public void refreshedTokenReachesTheBackendForTheUserWhoLogsIn() throws Exception {
        // The token arrives before anyone is logged in, so it must be kept and sent once alice's
        // login is made.
        refreshToken("token-before-login");
        launchLoggedIn("alice", "alicepass1");
        waitUntil("token sent at login", () -> "token-before-login".equals(Backend.record("users", 1).optString("push_token")));
        refreshToken("token-2");
        // A refresh after login is sent straight to the same user record, number 1.
        waitUntil("new token sent", () -> "token-2".equals(Backend.record("users", 1).optString("push_token")));
    }

    private void refreshToken(String token) {
        // The refresh intent carries the token as an extra, and startCommand hands it to the
        // service as the push library would.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", token);
        Robolectric.buildService(FcmTokenService.class, refresh).create().startCommand(0, 1);
        idle();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        // The tests read notifications only by FcmTokenService.NOTIFICATION_ID, so the latest one
        // posted under that id is the one checked.
        return shadowOf(manager()).getNotification(FcmTokenService.NOTIFICATION_ID);
    }

    /**
     * Pins the zone to UTC so the strings built here and the parsed start times don't depend on
     * the JVM's default zone.
     */
    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date startOf(int requestId) throws Exception {
        // The literal 'Z' in the pattern is matched as text, and the UTC zone of the formatter
        // gives the instant.
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(Backend.record("requests", requestId).getString("start_time"));
    }
}
