/*
 * Exercises the queue that uploads breath readings. Each test writes a video file of known size
 * where CameraHelper puts videos and saves a Reading through ReadingManager. It then polls until
 * the video is deleted and the JSON queue under "stored_upload_readings" is empty, and checks what
 * the backend recorded. The video's byte count shows which file was posted. Other cases cover
 * culling by age, conversion of a queue stored under "stored_readings", a repeated UUID, a
 * Wi-Fi-only device, and server timestamps with microseconds.
 */
package com.renbetec.bactrackviewtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.renbetec.bactrackviewtest.Media.CameraHelper;
import com.renbetec.bactrackviewtest.models.Reading;
import com.renbetec.bactrackviewtest.models.ReadingManager;
import com.renbetec.bactrackviewtest.testsupport.AppTest;
import com.renbetec.bactrackviewtest.testsupport.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingUploadTest extends AppTest {
    /**
     * Milliseconds in an hour: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000;

    @Test
    public void savedReadingIsPostedWithItsVideoAndLeavesTheQueue() throws Exception {
        launchLoggedIn("alice", "alicepass1");
        File video = video(2048);
        save(reading(video, 0, "UUID-1"));
        waitUntil("upload", () -> !video.exists() && queue().length() == 0);
        JSONArray readings = Backend.state().getJSONArray("readings");
        assertEquals(1, readings.length());
        JSONObject posted = readings.getJSONObject(0);
        // 11 is the profile id that reading() passes as the constructor's second argument.
        assertEquals(11, posted.getInt("profile"));
        assertEquals("UUID-1", posted.getString("uuid"));
        assertEquals(0.042, posted.getDouble("bac_level"), 1e-9);
        // The location is posted latitude first, [43.67,-79.36], from the Location set in
        // reading().
        assertEquals("[43.67,-79.36]", posted.getJSONArray("location").toString());
        assertTrue(posted.getBoolean("has_video"));
        // 2048 matches video(2048), so the posted count shows this file's bytes were the ones
        // sent.
        assertEquals(2048, posted.getInt("video_bytes"));
    }

    @Test
    public void onlyReadingsOlderThanEightHoursAreCulledWithTheirVideo() throws Exception {
        launchLoggedIn("alice", "alicepass1");
        File old = video(100);
        // The reading is nine hours old, so it is dropped during the save itself. The asserts run
        // right away, with no wait.
        save(reading(old, 9 * HOUR, "UUID-OLD"));
        assertFalse(old.exists());
        assertEquals(0, queue().length());
        File recent = video(200);
        // 7 × 3,600,000 + 1,800,000 = 27,000,000 ms, or 7.5 hours, is under the eight-hour cut, so
        // this reading is kept and uploaded.
        save(reading(recent, 7 * HOUR + HOUR / 2, "UUID-RECENT"));
        waitUntil("upload", () -> !recent.exists() && queue().length() == 0);
        JSONArray readings = Backend.state().getJSONArray("readings");
        assertEquals(1, readings.length());
        assertEquals("UUID-RECENT", readings.getJSONObject(0).getString("uuid"));
        assertEquals(200, readings.getJSONObject(0).getInt("video_bytes"));
    }

    @Test
    public void oldFormatQueueIsConvertedAndUploadedByTheTimer() throws Exception {
        File video = video(300);
        // The reading is built with no Location and no TimeZone, and the matching string fields
        // are filled in directly below.
        Reading legacy = new Reading(-1, 11, 0.08, null, new Date(), null, video.getPath(), false, "CM888", "D-7", "UUID-LEGACY");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        legacy.timestampString = gmt.format(new Date());
        legacy.timezoneString = "America/New_York";
        legacy.setLocationArray(new JSONArray().put(-79.36).put(43.67));
        // Upper-camel field names, kept nulls and pretty printing give the JSON shape that the app
        // must read back from the "stored_readings" key.
        String json = new GsonBuilder().disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting().serializeNulls().create().toJson(Collections.singletonList(legacy));
        // commit writes synchronously, so the entry exists before the app starts and reads it.
        prefs().edit().putString("stored_readings", json).commit();

        launchLoggedIn("alice", "alicepass1");
        // Nothing is saved in this test. Launching logged in alone must convert this entry and
        // upload it.
        waitUntil("upload", () -> !video.exists());
        // After conversion the entry under the other key is removed.
        assertFalse(prefs().contains("stored_readings"));
        assertEquals(0, queue().length());
        JSONObject posted = Backend.state().getJSONArray("readings").getJSONObject(0);
        assertEquals("UUID-LEGACY", posted.getString("uuid"));
        assertEquals(0.08, posted.getDouble("bac_level"), 1e-9);
        assertEquals(300, posted.getInt("video_bytes"));
    }

    @Test
    public void readingWhoseVideoIsAlreadyStoredLeavesTheQueue() throws Exception {
        launchLoggedIn("alice", "alicepass1");
        File first = video(400);
        save(reading(first, 0, "UUID-SAME"));
        waitUntil("first upload", () -> !first.exists() && queue().length() == 0);
        File again = video(500);
        // The second save reuses the UUID with a 500-byte file.
        save(reading(again, 0, "UUID-SAME"));
        waitUntil("entry dropped", () -> !again.exists() && queue().length() == 0);
        JSONArray readings = Backend.state().getJSONArray("readings");
        // The backend keeps only the first upload, 400 bytes, while the app still deletes the
        // second video and clears its entry.
        assertEquals(1, readings.length());
        assertEquals(400, readings.getJSONObject(0).getInt("video_bytes"));
    }

    @Test
    public void deviceWithoutAMobileRadioUploadsOverWifi() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null entry for TYPE_MOBILE stands for a device with no mobile network at all, leaving
        // only the connected Wi-Fi entry.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // No activity is launched here, so the save alone must start the upload.
        loggedInBefore("alice", "alicepass1");
        File video = video(600);
        save(reading(video, 0, "UUID-WIFI"));
        waitUntil("upload", () -> !video.exists() && queue().length() == 0);
    }

    @Test
    public void theServersMicrosecondsAreNotReadAsMilliseconds() throws Exception {
        // The fraction has six digits, microseconds.
        String time = "\"2015-02-22T22:14:19.654321Z\"";
        Reading taken = Reading.readingFromJsonObject(new JSONObject("{\"id\": 1, \"timestamp\": " + time + "}"));
        Reading missed = Reading.readingFromJsonObject(new JSONObject("{\"id\": 2, \"missed\": true, \"last_received\": " + time + "}"));
        // The expected value ends in 654: .654321 s must give 654 ms, not 654321 ms added to the
        // time.
        assertEquals(1424643259654L, taken.getTimestamp().getTime());
        assertEquals(1424643259654L, missed.getTimestamp().getTime());
    }

    /** The MP4 the recorder would have written. */
    private File video(int bytes) throws Exception {
        // The file goes where CameraHelper puts videos, so the reading's path points where the app
        // expects recordings.
        File file = CameraHelper.getOutputMediaFile(app, CameraHelper.MEDIA_TYPE_VIDEO);
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private static Reading reading(File video, long ageMillis, String uuid) {
        Location where = new Location("gps");
        where.setLatitude(43.67);
        where.setLongitude(-79.36);
        // The timestamp is now minus ageMillis, which lets tests place a reading on either side of
        // the age cut.
        return new Reading(-1, 11, 0.042, where, new Date(System.currentTimeMillis() - ageMillis),
                TimeZone.getTimeZone("America/New_York"), video.getPath(), false, "CM888", "D-7", uuid);
    }

    /** As the results screen saves it. */
    private void save(Reading reading) {
        ReadingManager.sharedReadingManager(app).saveReadingAndRequestId(reading, -1);
        // Runs the main-looper work that the save posted.
        idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("Reading_Manager_User_Defaults", 0);
    }

    private JSONArray queue() throws Exception {
        // A missing key reads as "[]", so an empty queue and a never-written queue both give
        // length 0.
        return new JSONArray(prefs().getString("stored_upload_readings", "[]"));
    }
}
