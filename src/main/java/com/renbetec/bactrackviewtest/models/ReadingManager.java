/*
 * Keeps a persistent queue of breath readings in SharedPreferences and uploads them in two stages.
 * First each reading is POSTed to its profile's readings endpoint. Then its recorded video is
 * attached through a signed URL and the local file is deleted. Entries are UploadReading wrappers
 * whose readingBACUploaded flag marks which stage they wait for, and every read or write reloads
 * and rewrites the whole JSON list under one key. saveReadingAndRequestId enqueues a reading and
 * calls uploadQueuedReadings, which culls entries older than eight hours and then starts at most
 * one reading upload and one video upload, guarded by two in-progress flags; a successful reading
 * upload chains straight into the next video upload.
 */
package com.renbetec.bactrackviewtest.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingManager {

    /**
     * Legacy preferences key holding a JSON array of bare Reading objects; it is read only during
     * conversion and then removed.
     */
    private static final String     STORED_READINGS = "stored_readings";
    /**
     * Current key holding the JSON array of UploadReading entries that make up the upload queue.
     */
    private static final String     STORED_UPLOAD_READINGS = "stored_upload_readings";

    /**
     * Name of the private SharedPreferences file that holds both queue keys.
     */
    private static final String READING_MANAGER = "Reading_Manager_User_Defaults";

    private final Context           mContext;

    private static ReadingManager mInstance;

    /**
     * errorDetails value that addVideoToReadingWithCallback passes when the server says the
     * reading already has a video; uploadVideo treats it like a success.
     */
    private static final int READING_ERROR_ALREADY_HAS_VIDEO = 1;

    private static final String TAG = "ReadingManager";

    /**
     * Entries whose GMT timestamp is older than this many hours are dropped, together with their
     * video file, by cullTimedOutReadings.
     */
    final int VIDEO_UPLOAD_TIMEOUT_HOURS = 8;

    /**
     * Lazily creates the single instance; the context from the first call is kept, and contexts
     * passed later are ignored.
     */
    public static ReadingManager sharedReadingManager(Context context) {
        if (mInstance == null) {
            mInstance = new ReadingManager(context);
        }

        return mInstance;
    }

    private ReadingManager(Context context) {
        mContext = context;
    }

	/**
	 * Migrates the legacy list of Reading objects into UploadReading entries under
	 * STORED_UPLOAD_READINGS, each marked as not yet uploaded and with no request id. It returns
	 * without writing when the legacy key is missing or is not a JSON array, so callers then still
	 * see no upload list.
	 */
	private void convertLegacyStoredReadings() {
        // Get existing Reading objects (legacy)
        SharedPreferences mPrefs = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);

        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting()
                .serializeNulls()
                .create();

        String prefsStoredReadings =  mPrefs.getString(STORED_READINGS, null);
        if (prefsStoredReadings == null) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(prefsStoredReadings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null) {
            return;
        }

        ArrayList<Reading> storedReadingResults = new ArrayList<>();
        // Elements that are not JSON objects or don't map onto Reading are logged and skipped, so
        // one bad entry does not drop the rest.
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                try {
                    Reading reading = gson.fromJson(String.valueOf(jsonObject), Reading.class);
                    storedReadingResults.add(reading);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Convert to UploadReadings
        ArrayList<UploadReading> allReadingsUpload = new ArrayList<>();
        for (int i=0; i<storedReadingResults.size();i++) {
            Reading reading = storedReadingResults.get(i);
            UploadReading uploadReading = new UploadReading();

            uploadReading.reading = reading;
            // A legacy entry restarts at the first stage, so it is POSTed as a reading before any
            // video upload.
            uploadReading.readingBACUploaded = false;
            // uploadReadingIfNotBusy reads a null request id as no request, so the POST for this
            // entry carries no request_id field.
            uploadReading.requestId = null;
            allReadingsUpload.add(uploadReading);
        }

        // Insert into shared preferences
        SharedPreferences userDetails = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userDetails.edit();
        String uploadReadingsJSON = gson.toJson(allReadingsUpload);
        // The new key is written before the old one is removed, so the readings are never held
        // under neither key.
        editor.putString(STORED_UPLOAD_READINGS, uploadReadingsJSON);
        editor.apply();

        // Clear out old reading key
        editor = userDetails.edit();
        editor.remove(STORED_READINGS);
        editor.apply();
    }

    /**
     * Loads the whole queue from preferences, converting legacy data the first time no upload list
     * exists. Returns null only when neither key yields a list; an empty JSON array gives an empty
     * list.
     */
    private ArrayList<UploadReading> getStoredReadings() {
        SharedPreferences mPrefs = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);

        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting()
                .serializeNulls()
                .create();

        String prefsStoredUploadReadings =  mPrefs.getString(STORED_UPLOAD_READINGS, null);

        if (prefsStoredUploadReadings == null) {
            // TODO - eventually get rid of this
            convertLegacyStoredReadings();
            // apply() updates the in-memory preferences at once, so this re-read sees the list the
            // conversion just wrote.
            prefsStoredUploadReadings =  mPrefs.getString(STORED_UPLOAD_READINGS, null);
            if (prefsStoredUploadReadings == null) {
                return null;
            }
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(prefsStoredUploadReadings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<UploadReading> storedReadingResults = new ArrayList<>();
        // Unparsable elements are logged and skipped here as well. UploadReading fields are read
        // under their @SerializedName keys, which take precedence over the naming policy.
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                try {
                    UploadReading reading = gson.fromJson(String.valueOf(jsonObject), UploadReading.class);
                    storedReadingResults.add(reading);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return storedReadingResults;
    }

    /**
     * Returns the oldest entry in list order that still waits for its reading POST, or null when
     * none waits or no list is stored.
     */
    private UploadReading getNextReadingForUpload() {
        ArrayList<UploadReading> readings = getStoredReadings();
        if (readings == null) {
            return null;
        }

        for (int i=0; i<readings.size(); i++) {
            UploadReading reading = readings.get(i);
            if (!reading.readingBACUploaded) {
                return reading;
            }
        }

        return null;
    }

    /**
     * Returns the first entry whose reading has been POSTed and now waits only for its video, or
     * null. Entries leave the list once their video is done, so any flagged entry still present
     * needs a video.
     */
    private UploadReading getNextReadingForVideoUpload() {
        ArrayList<UploadReading> readings = getStoredReadings();
        if (readings == null) {
            return null;
        }

        for (int i=0; i<readings.size(); i++) {
            UploadReading reading = readings.get(i);
            if (reading.readingBACUploaded) {
                return reading;
            }
        }

        return null;
    }

    /**
     * Records a finished reading POST. It finds the stored entry with the same video path,
     * replaces that entry's reading with the one built from the server response (whose id later
     * forms the video endpoint URL), and sets the flag. Only the first match is updated, and
     * nothing is saved when no entry matches.
     */
    void markReadingReadyForVideoUpload(UploadReading currentUploadReading) {
        ArrayList<UploadReading> readings = getStoredReadings();
        if (readings == null) {
            return;
        }

        for (int i=0; i<readings.size(); i++) {
            UploadReading reading = readings.get(i);

            // Match the stored reading by its video path
            if (!currentUploadReading.reading.getVideoPath().equals(reading.reading.getVideoPath())) {
                continue;
            }

            reading.reading = currentUploadReading.reading;
            reading.readingBACUploaded = true;

            SharedPreferences preferences = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Writes the full list back, keeping only @Expose fields under their serialized names.
            String readingDetails = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create().toJson(readings);
            editor.putString(STORED_UPLOAD_READINGS, readingDetails);
            editor.apply();
            break;
        }
    }

    /**
     * Parses the GMT timestampString and reports whether it is more than
     * VIDEO_UPLOAD_TIMEOUT_HOURS old. For example, a reading stamped nine hours ago gives a
     * difference of 32,400,000 ms, which is above the limit of 8 x 3,600,000 = 28,800,000, so it
     * is timed out. A missing or unparsable timestamp yields false, so such entries are kept.
     */
    private boolean isTimedOut(UploadReading uploadReading) {

        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date timestamp = null;
        if (uploadReading != null && uploadReading.reading != null && uploadReading.reading.timestampString != null) {
            try {
                timestamp = dateFormatGmt.parse(uploadReading.reading.timestampString);
                Date now = new Date();

                long diff = now.getTime() - timestamp.getTime();
                if (diff > VIDEO_UPLOAD_TIMEOUT_HOURS * 3600000) {    // Hours (8) x 3600 seconds per hour x 1000 milliseconds per second
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Deletes the video file and the queue entry for each timed-out reading, whichever stage it is
     * in. The timed-out set is gathered first because each removal reloads and rewrites the stored
     * list.
     */
    private void cullTimedOutReadings() {
        ArrayList<UploadReading> readings = getStoredReadings();
        ArrayList<UploadReading> timedOutReadings = new ArrayList<>();

        if (readings == null) {
            return;
        }

        for (UploadReading currentReading : readings) {
            // kick timed out readings from queue
            if (isTimedOut(currentReading)) {
                timedOutReadings.add(currentReading);
            }
        }

        for (UploadReading currentReading : timedOutReadings) {
            deleteVideo(currentReading.reading.getVideoPath());
            removeReadingFromUploadQueue(currentReading);
        }
    }

    /**
     * Removes the first stored entry whose reading id equals that of the given entry and saves the
     * list; when no id matches, nothing is written.
     */
    private void removeReadingFromUploadQueue(UploadReading currentReading) {
        ArrayList<UploadReading> readings = getStoredReadings();
        if (readings == null) {
            return;
        }

        UploadReading foundReading = null;
        for (int i=0; i<readings.size(); i++) {
            UploadReading reading = readings.get(i);
            if (reading.reading.getReadingId() == currentReading.reading.getReadingId()) {
                foundReading = reading;
                break;
            }
        }

        if (foundReading != null) {
            // Save updated reading
            SharedPreferences preferences = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // remove(Object) finds the entry here because foundReading is the very instance taken
            // from this list.
            readings.remove(foundReading);

            String readingDetails = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create().toJson(readings);
            editor.putString(STORED_UPLOAD_READINGS, readingDetails);
            editor.apply();
        }
    }

    /**
     * Deletes the file if it exists. A null path or a missing file is ignored, and a failed delete
     * is only printed.
     */
    private void deleteVideo(String videoPath) {

        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :" + videoPath);
                } else {
                    System.out.println("file not Deleted :" + videoPath);
                }
            }
        }
    }

    /**
     * True while a reading POST is outstanding. Both callbacks clear it, so after a failure the
     * next uploadQueuedReadings call retries the same entry.
     */
    private boolean readingUploadInProgress = false;
    /**
     * Starts the reading POST for one entry unless one is already running; in that case the call
     * is dropped and the entry stays queued.
     */
    private void uploadReadingIfNotBusy(final UploadReading currentReading) {
        if (readingUploadInProgress) {
            return;
        }

        readingUploadInProgress = true;

        // A converted legacy entry has a null request id, which means none (-1).
        int requestId = currentReading.requestId == null ? -1 : currentReading.requestId;
        uploadReadingWithRequestIdWithCallback(currentReading.reading, requestId, new AsyncCallback() {
            @Override
            public void finishedCallback(Object result) {
                Reading reading = (Reading)result;

                Log.d(TAG, "=== reading is submitted" + result);

                // The server's reading, with the local video path copied onto it by the request's
                // listener, replaces the local one before the entry is marked for video upload.
                currentReading.reading = reading;
                readingUploadInProgress = false;
                markReadingReadyForVideoUpload(currentReading);

                // Chains straight into the video stage; uploadVideo itself ignores the call if a
                // video upload is already running.
                UploadReading nextReadingToVideo = getNextReadingForVideoUpload();
                if (nextReadingToVideo != null) {
                    uploadVideo(nextReadingToVideo);
                }
            }

            @Override
            public void errorCallback(String errorMessage, Object errorDetails) {
                Log.d(TAG, "failed to create reading: " + errorMessage);

                // On failure the entry keeps readingBACUploaded false and stays first in line for
                // the next pass.
                readingUploadInProgress = false;
                if (errorDetails != null) {
                    // A timeout is recognised by an error map whose "error" value is "connection
                    // timeout".
                    String error = ((HashMap)errorDetails).get("error").toString();
                    // When upload issue
                    if (error.equals("connection timeout")) {
                        // send out timeout to Firebase
                        sendCustomNonFatalLogEventsToFirebase(error);
                    }
                }
                Log.d(TAG, "failed upload video: " + errorMessage);

            }
        });
    }

    /**
     * True while a video upload is outstanding; it guards uploadVideo the same way
     * readingUploadInProgress guards the reading POST.
     */
    boolean videoUploadInProgress = false;
    /**
     * Attaches the entry's video to its uploaded reading. On success, or on the already-has-video
     * error, the entry leaves the queue and the local file is deleted. Other errors leave both in
     * place for a later pass.
     */
    private void uploadVideo(final UploadReading videoReading) {
        if (videoUploadInProgress) {
            return;
        }

        videoUploadInProgress = true;
        final String videoPathString = videoReading.reading.getVideoPath();
        addVideoToReadingWithCallback(videoPathString, videoReading.reading, new AsyncCallback() {
            @Override
            public void finishedCallback(Object result) {
                videoUploadInProgress = false;

                // Video upload was a success - so let's delete from local storage
                removeReadingFromUploadQueue(videoReading);
                deleteVideo(videoPathString);
            }

            @Override
            public void errorCallback(String errorMessage, Object errorDetails) {

                videoUploadInProgress = false;
                if (errorDetails != null) {
                     // Exact class checks decide the case: an Integer equal to
                     // READING_ERROR_ALREADY_HAS_VIDEO means the video is done, while a HashMap
                     // carries an upload error such as a timeout.
                     if (errorDetails.getClass() == Integer.class && (Integer)errorDetails == READING_ERROR_ALREADY_HAS_VIDEO) {
                        // Assuming that this error means there is a video already so let's delete as if it uploaded successfully, and remove from queue
                        deleteVideo(videoPathString);
                        removeReadingFromUploadQueue(videoReading);

                        // We're done here.
                        return;
                    } else if (errorDetails.getClass() == HashMap.class) {
                        String error = ((HashMap)errorDetails).get("error").toString();
                        // When upload issue
                        if (error.equals("connection timeout")) {
                        // send out timeout to Firebase
                            sendCustomNonFatalLogEventsToFirebase(error);
                        }
                    }
                }

                Log.d(TAG, "failed upload video: " + errorMessage);
            }
        });
    }

    /**
     * Runs one pass over the queue, only when the device is online and a user is logged in.
     * Timed-out entries are removed first, so neither stage spends a request on them. Then the
     * oldest pending reading POST and the first pending video upload are started, each subject to
     * its busy flag.
     */
    public void uploadQueuedReadings() {
        // First upload any readings
        if (!Util.isInternetOn(mContext) || !UserManager.sharedUserManager(mContext).getIsLoggedIn()) {
            return;
        }

        cullTimedOutReadings();
        UploadReading readingToUpload = getNextReadingForUpload();
        if (readingToUpload != null) {
            uploadReadingIfNotBusy(readingToUpload);
        }

        UploadReading readingToUploadVideo = getNextReadingForVideoUpload();
        if (readingToUploadVideo != null) {
            uploadVideo(readingToUploadVideo);
        }
    }

    /**
     * Adds a new reading to the persistent queue with the given request id and starts a queue
     * pass. The reading is first given a string timestamp, a timezone id and a [longitude,
     * latitude] location array, which are what the later POST sends; with no location fix it gets
     * [0.0, 0.0].
     */
    public void saveReadingAndRequestId(Reading reading, int requestId) {
        // transform locationArray
        JSONArray location = new JSONArray();
        Location loc = reading.getLocation();
        double latitude = 0;
        double longitude = 0;
        if (loc != null) {
            latitude = reading.getLocation().getLatitude();
            longitude = reading.getLocation().getLongitude();
        }

        try {
            // Longitude goes first, matching the order the POST body uses.
            location.put(longitude);
            location.put(latitude);

            // transform to timestamp - consider moving all of this into JSON deserialization
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Formatted in GMT as yyyy-MM-dd HH:mm:ss, the same pattern isTimedOut parses.
            String timestampString = dateFormatGmt.format(reading.getTimestamp());

            // Save reading to cache
            SharedPreferences preferences = mContext.getSharedPreferences(READING_MANAGER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Need to create reading
            reading.setLocationArray(location);
            reading.timestampString = timestampString;
            reading.timezoneString = reading.getTimezone().getID();

            // Create local obj
            UploadReading storedReading = new UploadReading();
            storedReading.reading = reading;
            storedReading.requestId = requestId;
            storedReading.readingBACUploaded = false;

            // Load reading array
            ArrayList<UploadReading> readings = getStoredReadings();
            // getStoredReadings returns null when no list exists yet, so a fresh list is started.
            if (readings != null) {
                // Add to array
                readings.add(storedReading);
            } else {
                readings = new ArrayList<>();
                readings.add(storedReading);
            }

            String readingDetails = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create().toJson(readings);
            editor.putString(STORED_UPLOAD_READINGS, readingDetails);
            editor.apply();

            // Fire off upload queue
            uploadQueuedReadings();
        }
        catch (JSONException e) {
            // A JSON error while building the location array skips saving entirely, so the reading
            // is not queued.
            e.printStackTrace();
        }
    }

    /**
     * POSTs one reading to the profile's readings endpoint through the logged-in user's request
     * queue. A response that parses into a Reading has its timestamp reformatted and the local
     * video path copied over, RequestManager is told the pending request finished, and the reading
     * goes to finishedCallback. An unparsable response or any network error goes to errorCallback
     * with null details.
     */
    public void uploadReadingWithRequestIdWithCallback(final Reading reading, int requestId, final AsyncCallback callback) {
        // now make JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            // transform locationArray
            JSONArray newArray = new JSONArray();
            double longitude = 0;
            double latitude = 0;
            // Index 0 holds longitude and index 1 latitude, both as strings; a missing array sends
            // [0.0, 0.0].
            ArrayList locationStrings = reading.getLocationArray();
            if (locationStrings != null) {
                latitude = Double.valueOf((String)locationStrings.get(1));
                longitude = Double.valueOf((String)locationStrings.get(0));
            }

            newArray.put(longitude);
            newArray.put(latitude);

            // Expected JSON:
            //            {"bac_level":"0.123",
            //             "alcohol_device_model":"CM888",
            //             "device_id":1234,
            //             "timestamp":"2015-02-22T22:14:19Z",
            //             "timezone":"EST",
            //             "profile":178,
            //             "location":[-79.36, 43.67]
            //            }
            jsonObject.put("location", newArray);
            jsonObject.put("bac_level", reading.getBacLevel());
            jsonObject.put("alcohol_device_model", reading.getDeviceName());
            jsonObject.put("device_id", reading.getDeviceID());
            jsonObject.put("timestamp", reading.timestampString);
            jsonObject.put("timezone", reading.timezoneString);
            jsonObject.put("profile", reading.getProfileId());
            jsonObject.put("uuid", reading.mReadingUUID);
            // -1 means the reading answers no request, so the field is left out.
            if (requestId != -1) {
                jsonObject.put("request_id", requestId);
            }

            // Expected endpoint:
            // Readings - POST /api/profiles/{profile_id}/readings/
            final String videoPath = reading.getVideoPath();
            final String postReadingEndpoint = "https://api.example/api/profiles/" + Integer.toString(reading.getProfileId()) + "/readings/";

            RequestQueue queue = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, postReadingEndpoint, jsonObject,  new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());

                    Reading reading = Reading.readingFromJsonObject(response);
                    if (reading != null) {
                        // Reload reading timestampString so it's correct. -- eventually put everything into layer below in Reading Obj
                        // transform to timestamp - consider moving all of this into JSON deserialization
                        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                        reading.timestampString = dateFormatGmt.format(reading.getTimestamp());

                        // Called only after the response parses into a reading, never on an error
                        // path.
                        RequestManager.sharedRequestManager(mContext).notifyPendingRequestCompleted();

                        // The response is turned into a fresh Reading, so the local video path is
                        // copied over for the video stage and for the path match in
                        // markReadingReadyForVideoUpload.
                        reading.setVideoPath(videoPath);
                        callback.finishedCallback(reading);
                    }
                    else {
                        String errorMessage = "There was a problem with your reading, please try again";
                        callback.errorCallback(errorMessage, null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("onError", error.toString());
                    String errorMessage = Util.getErrorMessageFromVolleyError(error);

                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String json = new String(error.networkResponse.data);

                        Log.d(TAG, json);
                    }

                    callback.errorCallback(errorMessage, null);
                }
            });

            // Each attempt gets a 10-second timeout, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two steps. An empty POST to the reading's videos endpoint returns a signed
     * video_url, and then a background task PUTs the local file there as video/mp4. Util.putFile's
     * string result selects the outcome: "error", "connection timeout" and "outofmemoryerror"
     * become errorCallback calls (the timeout with an error map), and any other string goes to
     * finishedCallback.
     */
    private void addVideoToReadingWithCallback(final String videoPath, Reading reading, final AsyncCallback callback) {
        // Make empty JSON object
        JSONObject jsonObject = new JSONObject();

        // Expected endpoint:
        // Videos - POST /api/readings/{reading_id}/videos/
        final String postReadingEndpoint = "https://api.example/api/readings/" + Integer.toString(reading.getReadingId()) + "/videos/";

        RequestQueue queue = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, postReadingEndpoint, jsonObject,  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                // Now trigger file upload
                String finalSignedVideoUrl;
                try {
                    // Without a video_url no upload is attempted, and the caller gets a generic
                    // error.
                    finalSignedVideoUrl = response.getString("video_url");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    String message = "There was an error recording video. Please try again.";
                    callback.errorCallback(message, null);
                    return;
                }

                new AsyncTask<Object, Float, String>() {

                    @Override
                    protected String doInBackground(Object... params) {
                        // Runs off the main thread; onPostExecute then hands the result back on
                        // the main thread, where the callbacks update the busy flags.
                        return Util.putFile(videoPath, finalSignedVideoUrl, "video/mp4");
                    }

                    @Override
                    protected void onProgressUpdate(Float... progress) {
                        Log.d("uploading ..... ", progress.toString());
                    }

                    @Override
                    protected void onPostExecute(String result) {

                        Log.d(TAG, "finished video put: " + result);

                        if (result.equals("error")) {
                            String message = "There was an error recording video. Please try again.";
                            callback.errorCallback(message, null);
                            return;
                        }
                        else if (result.equals("connection timeout")) {
                            Log.d(TAG, "=== connection timeout -- this is the result: " + result);

                            //Create a map obj to pass the expected value
                            Map<String , String> uploadError = new HashMap<String, String>();
                            uploadError.put("error", "connection timeout");

                            // The error map lets the caller report the timeout to Firebase
                            String message = "There was an error recording video. Please try again.";
                            callback.errorCallback(message, uploadError);
                            return;
                        }
                        else if (result.equals("outofmemoryerror")) {
                            String message = "Your phone ran out of memory while uploading the video. Please close all other apps and try again.";
                            callback.errorCallback(message, null);
                            return;
                        }

                        callback.finishedCallback(result);
                    }

                }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("onError", error.toString());
                String errorMessage = Util.getErrorMessageFromVolleyError(error);

                Integer errorType = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // Debug networkResponse data
                    String debugErrorMessage = new String(error.networkResponse.data);
                    Log.d(TAG, debugErrorMessage);

                    // Process networkResponse data
                    if (debugErrorMessage.contains("already has a video")) {
                        // The response body text decides the error type; this phrase marks a
                        // reading that already has a video, which uploadVideo treats as a finished
                        // upload.
                        errorType = READING_ERROR_ALREADY_HAS_VIDEO;
                    }
                }

                // errorType stays null for every other failure.
                callback.errorCallback(errorMessage, errorType);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private class UploadReading
    {
        @SerializedName("reading")
        @Expose
        Reading reading;

        @SerializedName("request_id")
        @Expose(serialize=true)  // Required to serialize or deserialize
        Integer requestId;

        @SerializedName("reading_bac_uploaded")
        @Expose
        boolean readingBACUploaded;

        /**
         * Compares two entries by their readings' GMT timestamp strings.
         */
        boolean isSameTimestamp(UploadReading otherReading) {
            if (this.reading.timestampString.equals(otherReading.reading.timestampString)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reports a non-fatal exception to Firebase Crash, naming the error text and the cached
     * profile's id.
     */
    private void sendCustomNonFatalLogEventsToFirebase(String videoUploadError) {
        // get profile
        Profile profile = ProfileManager.sharedProfileManager(mContext).getCachedProfile();
        String profileId = Integer.toString(profile.getId());

        FirebaseCrash.report(new Exception("Video upload failure due to " + videoUploadError + " for Profile " + profileId));
    }
}
