/*
 * Fetches the logged-in user's profile from the server, caches part of it in a private
 * SharedPreferences file, updates the profile and uploads a profile photo, all through one shared
 * instance. getProfileWithUserIdAndCallback sends a GET on the OAuth request queue, writes the id,
 * names, image urls and next test time to the cache, and may download the profile image before the
 * caller's callback runs. The update method runs that same fetch only to learn the profile id,
 * then sends a PATCH. Response handlers cast the held context to MainActivity to hide the spinner
 * or show upload progress, so a MainActivity must be the current context when responses arrive.
 */
package com.renbetec.bactrackviewtest.models;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renbetec.bactrackviewtest.activities.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
    /**
     * Serves both as the source of SharedPreferences and as the MainActivity that handlers cast
     * to; the lifecycle callback set in the constructor replaces it whenever a MainActivity is
     * created.
     */
    Context mContext;
    private final static String TAG = "ProfileManager";

    /**
     * Sent as the error code to errorCallback when the PATCH error body is JSON holding a
     * phone_number field.
     */
    public final static Integer ERROR_BAD_PHONE = 1;

    /**
     * The single instance built by sharedProfileManager; the null check there takes no lock.
     */
    private static ProfileManager mInstance = null;

    /**
     * Name of the SharedPreferences file that holds every key below; PROFILE_VALID decides whether
     * getCachedProfile returns a profile at all.
     */
    private static final String PROFILE_MANAGER = "ProfileManager";
    private static final String PROFILE_ID = "profile_id";
    private static final String PROFILE_FIRST_NAME = "first_name";
    private static final String PROFILE_LAST_NAME = "last_name";
    private static final String PROFILE_IMAGE_DISK_URL = "profile_image_disk_url";
    private static final String PROFILE_NEXT_TEST_DATETIME = "next_test_datetime";
    /**
     * Holds whatever setCachedProfileImageUrl wrote or, after a fetch with no put url, the
     * profile's image url; getCachedProfile hands it back as the image put url.
     */
    private static final String PROFILE_IMAGE_URL = "image_put_url";
    private static final String PROFILE_VALID = "profile_valid";

    /**
     * The image url last recorded as downloaded, set on each fetch from the response or from the
     * stored PROFILE_IMAGE_DISK_URL, and compared with the new image url to decide whether to
     * download again.
     */
    private String mImageDiskUrl;


    /**
     * Created on the first call only; the context passed on any later call is ignored. The first
     * one is kept until a MainActivity is created, which then takes its place.
     */
    public static ProfileManager sharedProfileManager(Context context) {
        if (mInstance == null) {
            mInstance = new ProfileManager(context);
        }
        return mInstance;
    }

    private ProfileManager(Context context) {
        mContext = context;
        // A recreated MainActivity, for example after a configuration change, replaces the
        // destroyed one, so the response handlers reach the activity on screen.
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only MainActivity instances replace the context; any other activity leaves it as it
            // was. The registered callbacks are never removed here.
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof MainActivity) {
                    mContext = activity;
                }
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Removes every profile key including PROFILE_VALID, so the next getCachedProfile returns
     * null. commit writes synchronously, so the cleared state is on disk when this returns.
     */
    public void invalidateCachedProfile() {
        SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
        editor.remove(PROFILE_ID);
        editor.remove(PROFILE_FIRST_NAME);
        editor.remove(PROFILE_LAST_NAME);
        editor.remove(PROFILE_IMAGE_DISK_URL);
        editor.remove(PROFILE_NEXT_TEST_DATETIME);
        editor.remove(PROFILE_IMAGE_URL);
        editor.remove(PROFILE_VALID);
        editor.commit();
    }

    /**
     * Rebuilds a partial Profile only when PROFILE_VALID is true. Both setters below also set that
     * flag, so a profile can come back with id -1 and null names when only an image url or test
     * time was ever stored.
     */
    public Profile getCachedProfile() {
        SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
        Boolean valid = profileManagerSharedPreferences.getBoolean(PROFILE_VALID, false);
        if (valid) {
            int cached_id = profileManagerSharedPreferences.getInt(PROFILE_ID, -1);
            String cached_first_name = profileManagerSharedPreferences.getString(PROFILE_FIRST_NAME, null);
            String cached_last_name = profileManagerSharedPreferences.getString(PROFILE_LAST_NAME,null);
            String cached_image_disk_url = profileManagerSharedPreferences.getString(PROFILE_IMAGE_DISK_URL, null);
            String cached_image_put_url = profileManagerSharedPreferences.getString(PROFILE_IMAGE_URL, null);
            String next_test_datetime = profileManagerSharedPreferences.getString(PROFILE_NEXT_TEST_DATETIME,null);
            Date cachedDate = null;
            if (next_test_datetime != null) {
                // Must match the pattern and UTC zone used by every writer of
                // PROFILE_NEXT_TEST_DATETIME; a value that fails to parse leaves the date null
                // instead of failing the read.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    cachedDate = dateFormatter.parse(next_test_datetime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Only the id, the two names, the next test date and the two image urls come from the
            // cache; every other argument is null or -1.
            return new Profile(cached_id,
                    cached_first_name,
                    cached_last_name,
                    null,
                    -1.0,
                    -1,
                    null,
                    cachedDate,
                    null,
                    null,
                    null,
                    cached_image_put_url,
                    cached_image_disk_url,
                    null);
        } else {
            return null;
        }
    }

    /**
     * A non-null url also marks the cache valid; null only drops the key and leaves PROFILE_VALID
     * as it was.
     */
    public void setCachedProfileImageUrl(String url) {
        SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
        if (url!=null) {
            editor.putString(PROFILE_IMAGE_URL, url);
            editor.putBoolean(PROFILE_VALID,true);
        } else {
            editor.remove(PROFILE_IMAGE_URL);
        }
        editor.commit();
    }

    /**
     * Stores the date as UTC text with whole seconds, the form getCachedProfile parses; null
     * removes the key but keeps the valid flag.
     */
    public void setCachedProfileNextTestTime(Date endDate) {
        SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
        if (endDate!=null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            editor.putString(PROFILE_NEXT_TEST_DATETIME, dateFormatter.format(endDate));
            editor.putBoolean(PROFILE_VALID,true);
        } else {
            editor.remove(PROFILE_NEXT_TEST_DATETIME);
        }
        editor.commit();
    }

    void getActivityForProfileWithIdAndCallback(int profile_id, AsyncCallback callback) {

    }

    void addProfilePhotoToProfileWithIdWithCallback(Bitmap bitmap, int profile_id, AsyncCallback callback) {

    }

    void addTestingProfileToLoggedInUserWithCallback(AsyncCallback callback) {

    }

    /**
     * Cancels every pending request carrying this tag on the logged-in user's OAuth queue, such as
     * the fetch tagged in getProfileWithUserIdAndCallback; does nothing when no such queue exists.
     */
    public void cancelProfileWithUserIdAndCallback(String tag) {
        OAuthRequestQueueSingleton oAuthRequestQueueSingleton = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext);
        RequestQueue oAuthRequestQueue = oAuthRequestQueueSingleton.getRequestQueueForLoggedInUser();
        if (oAuthRequestQueue != null) {
            oAuthRequestQueue.cancelAll(tag);
        }
    }

    // Gets the user's Profile and any other data associated with it
    public void getProfileWithUserIdAndCallback(int user_id, String tag, final AsyncCallback callback ) {
        OAuthRequestQueueSingleton oAuthRequestQueueSingleton = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext);
        RequestQueue oAuthRequestQueue = oAuthRequestQueueSingleton.getRequestQueueForLoggedInUser();
        // The query filters profiles by user id, which is why the response is parsed as a JSON
        // array.
        String get_profile_url = "https://service.example/api/profiles/?user__id=" + Integer.toString(user_id);


        // The server answers with a list filtered by user id, and only element 0 is used. An empty
        // list makes getJSONObject(0) throw. The catch below then hides the spinner and reports
        // the error.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, get_profile_url, (JSONArray) null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray profiles) {
                                Log.d(TAG, "onResponse: " + profiles.toString());

                                Profile profileJustMadeFromJson = null;
                                // Just ignore all others!
                                try {

                                    profileJustMadeFromJson = Profile.profileFromJsonObject(profiles.getJSONObject(0));
                                    if (profileJustMadeFromJson == null) {
                                        // the user is logged in but has no complete profile
                                        ((MainActivity) mContext).toastTimeout("Your profile is incomplete. Please contact your manager.");
                                        ((MainActivity) mContext).hideSpinner();
                                        return;
                                    }

                                    // Stash the profile's ID, names, image urls and next test time in SharedPreferences
                                    SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
                                    // PROFILE_VALID is set together with the id so
                                    // getCachedProfile will rebuild a profile from these keys.
                                    editor.putInt(PROFILE_ID, profileJustMadeFromJson.getId());
                                    editor.putBoolean(PROFILE_VALID,true);

                                    // A null name removes the old key rather than keeping a name
                                    // left by an earlier profile.
                                    if (profileJustMadeFromJson.getFirstName() == null) {
                                        editor.remove(PROFILE_FIRST_NAME);
                                    } else {
                                        editor.putString(PROFILE_FIRST_NAME, profileJustMadeFromJson.getFirstName());
                                    }

                                    if (profileJustMadeFromJson.getLastName() == null) {
                                        editor.remove(PROFILE_LAST_NAME);
                                    } else {
                                        editor.putString(PROFILE_LAST_NAME, profileJustMadeFromJson.getLastName());
                                    }

                                    // When the response carries no disk url, the stored one is
                                    // kept and loaded into mImageDiskUrl, so the same-url check
                                    // below compares against the last downloaded image.
                                    if (profileJustMadeFromJson.getImageDiskUrl() != null) {
                                        editor.putString(PROFILE_IMAGE_DISK_URL,profileJustMadeFromJson.getImageDiskUrl());
                                        mImageDiskUrl = profileJustMadeFromJson.getImageDiskUrl();
                                    } else {
                                        mImageDiskUrl = profileManagerSharedPreferences.getString(PROFILE_IMAGE_DISK_URL,null);
                                    }

                                    // The image url is cached under the put-url key only when the
                                    // response has no put url; when it has one, the stored value
                                    // is left unchanged.
                                    if (profileJustMadeFromJson.getImagePutUrl() == null && profileJustMadeFromJson.getImageUrl() != null) {
                                        editor.putString(PROFILE_IMAGE_URL, profileJustMadeFromJson.getImageUrl());
                                    }

                                    // The next test time is cached only when the profile has a
                                    // start date but no end date, formatted in UTC to match
                                    // getCachedProfile.
                                    if (profileJustMadeFromJson.getNextTestEndDate() == null && profileJustMadeFromJson.getNextTestStartDate() != null) {
                                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        editor.putString(PROFILE_NEXT_TEST_DATETIME, dateFormatter.format(profileJustMadeFromJson.getNextTestStartDate()));
                                    }
                                    editor.commit();

                                } catch (JSONException e) {
                                    ((MainActivity)mContext).hideSpinner();
                                    e.printStackTrace();
                                    callback.errorCallback("Your profile is incomplete. Please contact your manager.", null);
                                }
                                if (profileJustMadeFromJson != null) {
                                    //does the new disk url match the old one?
                                    Boolean sameUrl;
                                    // sameUrl is false whenever either url is missing, so a
                                    // profile with an image url but nothing recorded on disk
                                    // always triggers a download; a stored disk url equal to the
                                    // new image url gives true and the profile is returned at
                                    // once.
                                    if (profileJustMadeFromJson.getImageUrl() == null || mImageDiskUrl == null) {
                                        sameUrl = false;
                                    } else {
                                        sameUrl = mImageDiskUrl.equals(profileJustMadeFromJson.getImageUrl());
                                    }

                                    // Potentially get the profile image from disk:
                                    if ( (profileJustMadeFromJson.getImageUrl() != null) && !sameUrl ) {
                                        // Don't call callback.finishedCallback until the image has loaded and cached and we're actually showing the
                                        // image, otherwise we'll get screen flicker from empty or old image while we're getting the new image from disk
                                        getImageFromURL(profileJustMadeFromJson.getImageUrl(), callback, profileJustMadeFromJson );
                                    } else {
                                        // On this path the spinner is hidden here; the handlers in
                                        // getImageFromURL call only the callback.
                                        callback.finishedCallback(profileJustMadeFromJson);
                                        ((MainActivity)mContext).hideSpinner();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The nested checks step past a missing networkResponse, which is null
                        // when no HTTP response arrived; the raw body is only logged.
                        if (error != null) {
                            if (error.networkResponse != null) {
                                if (error.networkResponse.data != null) {
                                    String respData = new String(error.networkResponse.data);
                                    Log.d(TAG, respData );

                                }
                            }
                        }

                        // Util builds the message from the Volley error; the caller gets it before
                        // the spinner is hidden.
                        String errorMessage = Util.getErrorMessageFromVolleyError(error);
                        callback.errorCallback( errorMessage, null );
                        ((MainActivity)mContext).hideSpinner();

                        Log.d(TAG, "onError: " + errorMessage);
                    }
                })
        ;
        // The tag is what cancelProfileWithUserIdAndCallback matches when cancelling this request.
        jsonArrayRequest.setTag(tag);
        // Sets a 0 ms initial timeout and at most one retry, scaled by Volley's default backoff
        // multiplier.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        oAuthRequestQueue.add(jsonArrayRequest);
    }

    // get the profile's image from disk
    private void getImageFromURL(String path, AsyncCallback callback, Profile profileJustMadeFromJson) {
        // Returns without calling the callback when there is no context, so the caller then gets
        // neither a result nor an error.
        if (mContext == null)
            return;
        // A new queue is made for each download, separate from the OAuth queue, so this request
        // carries no OAuth handling and cannot be cancelled by tag. It is stopped once answered.
        RequestQueue queue = Volley.newRequestQueue(mContext);

        String requestUrl;
        // A server-relative path under /static has its leading slash dropped and the service host
        // put in front, so /static/a.jpg becomes the host followed by static/a.jpg; any other path
        // is used as a full url.
        if (path.startsWith("/static")) {
            requestUrl = "https://service.example/" + path.substring(1,path.length());
        } else {
            requestUrl = path;
        }

        // the request only loads the image into the cache - the response itself isn't used
        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestUrl,
                // after it is in the disk cache, return the profile
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping the queue made for this one request ends its dispatcher
                        // threads; both handlers do it first.
                        queue.stop();
                        // save the name/path of the image we just loaded
                        SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
                        // Records the downloaded url as the disk url, so the next fetch with the
                        // same image url finds sameUrl true and skips the download.
                        editor.putString(PROFILE_IMAGE_DISK_URL,profileJustMadeFromJson.getImageUrl());
                        editor.commit();

                        // call through to callback now that the newest image, if there is one, is cached locally
                        callback.finishedCallback(profileJustMadeFromJson);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d(TAG, "Volley error: " + error.toString());
                // Still call finished callback if error so cache-last-image features work
                callback.finishedCallback(profileJustMadeFromJson);
            }
        });
        queue.add(stringRequest);
    }


    /**
     * Fetches the current profile only to learn its id, then PATCHes first name, last name, phone
     * number and the device's time zone id. userTag is set only on the GET; the PATCH carries no
     * tag. An error in either step reaches the caller's errorCallback.
     */
    public void updateProfileForUserIdWithFirstNameWithLastNameAndPhoneNumberAndCallback(String userTag, int userId, final String firstName, final String lastName, final String phoneNumber, final AsyncCallback callback) {
        // get the profile so we can put it back modified
        getProfileWithUserIdAndCallback(userId, userTag, new AsyncCallback() {
            @Override
            public void finishedCallback(Object o) {
                final Profile profile = (Profile) o;
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("first_name", firstName);
                    requestJson.put("last_name", lastName);
                    requestJson.put("phone_number", phoneNumber);
                    // getID returns a zone id such as America/New_York for the device's current
                    // default zone.
                    String timeZone = TimeZone.getDefault().getID();
                    requestJson.put("timezone", timeZone);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error here returns without calling either callback.
                    return;
                }
                // The profile's own id, not the user id, addresses the PATCH, with a trailing
                // slash on the path.
                String putProfileUrl = "https://service.example/api/profiles/"+Integer.toString(profile.getId())+"/";
                RequestQueue oAuthRequestQueue =  OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser();

                JsonObjectRequest jsUploadProfileRequest = new JsonObjectRequest
                        (Request.Method.PATCH, putProfileUrl, requestJson, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject allProfilesJson) {
                                Profile newProfile = null;
                                try {
                                    JSONObject profileJson;
                                    // The profile may come nested in an "objects" array instead of as a plain object
                                    if (allProfilesJson.has("objects")) {
                                        // Only the first element of the objects array is used; an
                                        // empty array throws a JSONException, caught below, after
                                        // which finishedCallback receives null.
                                        JSONArray nestedObjects = (JSONArray) allProfilesJson.get("objects");
                                        profileJson = (JSONObject) nestedObjects.get(0);
                                    } else {
                                        profileJson = allProfilesJson;
                                    }
                                    newProfile = Profile.profileFromJsonObject(profileJson);
                                    // An incomplete profile is not cached; the callback gets null.
                                    if (newProfile == null) {
                                        callback.finishedCallback(null);
                                        return;
                                    }

                                    SharedPreferences profileManagerSharedPreferences = mContext.getSharedPreferences(PROFILE_MANAGER, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = profileManagerSharedPreferences.edit();
                                    // The id and image url keys are left as they were; the next
                                    // test time follows the same start-without-end rule as the
                                    // fetch path.
                                    editor.putString(PROFILE_FIRST_NAME, newProfile.getFirstName());
                                    editor.putString(PROFILE_LAST_NAME, newProfile.getLastName());
                                    editor.putString(PROFILE_IMAGE_DISK_URL,newProfile.getImageDiskUrl());
                                    editor.putBoolean(PROFILE_VALID,true);
                                    if (newProfile.getNextTestEndDate() == null && newProfile.getNextTestStartDate() != null) {
                                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        editor.putString(PROFILE_NEXT_TEST_DATETIME, dateFormatter.format(newProfile.getNextTestStartDate()));
                                    }
                                    editor.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callback.finishedCallback(newProfile);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("onError", error.toString());
                                String errorMessage = Util.getErrorMessageFromVolleyError(error);
                                // -1 means no specific code. It becomes ERROR_BAD_PHONE only when
                                // the error body is JSON with a phone_number field, whose text
                                // then replaces the message; a body that is not JSON keeps the
                                // Util message and -1.
                                Integer errorCode = -1;

                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    String errorFullOutput = new String(error.networkResponse.data);
                                    try {
                                        JSONObject errorJson = new JSONObject(errorFullOutput);
                                        if (errorJson.has("phone_number")) {
                                            errorMessage = errorJson.getString("phone_number");
                                            errorCode = ERROR_BAD_PHONE;
                                        }
                                    } catch (JSONException e) {

                                    }
                                }
                                callback.errorCallback(errorMessage, errorCode);
                            }
                        });

                // Same retry policy as the fetch: 0 ms initial timeout and at most one retry.
                jsUploadProfileRequest.setRetryPolicy(new DefaultRetryPolicy(
                        0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                oAuthRequestQueue.add(jsUploadProfileRequest);

            }

            @Override
            public void errorCallback(String s, Object o) {
                // Errors from the initial fetch pass to the caller unchanged and are then logged.
                callback.errorCallback(s,o);
                Log.d(TAG,s);
            }
        });
    }

    /**
     * Cancels every request tagged userTag on the logged-in user's OAuth queue, if that queue
     * exists.
     */
    public void cancelUploadProfilePhotoWithCallback(String userTag) {
        OAuthRequestQueueSingleton oAuthRequestQueueSingleton = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext);
        RequestQueue oAuthRequestQueue = oAuthRequestQueueSingleton.getRequestQueueForLoggedInUser();
        if (oAuthRequestQueue != null) {
            oAuthRequestQueueSingleton.getRequestQueueForLoggedInUser().cancelAll(userTag);
        }
    }


    /**
     * Uploads the image file to the signed url as image/jpeg on a background thread, showing
     * progress in MainActivity as it goes. The string Util.putFile returns picks the outcome. On
     * Forbidden the profile is fetched again for a fresh put url and the upload runs one more
     * time; a second Forbidden is reported as a plain error.
     */
    public void uploadProfilePhotoWithCallback(final String image_path, final String signed_aws_image_url_put, final String userTag, final AsyncCallback callback) {
        OAuthRequestQueueSingleton oAuthRequestQueueSingleton = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext);
        oAuthRequestQueueSingleton.getRequestQueueForLoggedInUser();
        AsyncTask<Object,Float,String> putObjectAsyncTask = new AsyncTask<Object, Float, String>() {
            @Override
            protected String doInBackground(Object... params) {
                // does the uploading
                return Util.putFile(image_path,signed_aws_image_url_put,"image/jpeg",new Util.ProgressInterface() {

                    public void progress(float percent) {
                        // publishProgress hands the fraction to onProgressUpdate on the main
                        // thread.
                        publishProgress(percent);
                    }
                });
            }

            protected void onProgressUpdate(Float... param) {
                // The one Float is read back from its bracketed array text and truncated to a
                // percent: 0.999 prints as [0.999], and (int)(100*0.999) gives 99.
                String result = Arrays.toString(param);
                String trimmedFloat = result.substring(result.indexOf("[")+1,result.indexOf("]"));
                int percentage = (int)(100*Float.parseFloat(trimmedFloat));
                ((MainActivity)mContext).showPhotoUploadProgress(percentage);
            }

            protected void onPostExecute(String result) {
                // Each string Util.putFile can return maps to one outcome; any value not listed is
                // reported as a generic upload error.
                if ( result.equals("error")) {
                    // There was an http error in util
                    callback.errorCallback("There was an error uploading your photo", null);
                } else if (result.equals("outofmemoryerror")) {
                    // There was an out of memory error in util
                    callback.errorCallback("Your phone ran out of memory while uploading the image. Please close all other apps and try again.", null);
                } else if (result.equals("OK")) {
                    callback.finishedCallback(result);
                } else if (result.equals("Forbidden")) {
                    // reload the profile for a fresh upload url and try again
                    Date today = new Date();
                    // A tag built from the class name and the current time, so cancelling the
                    // caller's userTag does not cancel this fetch.
                    String tempTag = this.getClass().toString() + today.toString();
                    ProfileManager profileManager = ProfileManager.this;
                    // Uses the logged-in user id from UserManager; this fetch also refreshes the
                    // cache and may download the profile image before the callback runs.
                    profileManager.getProfileWithUserIdAndCallback(UserManager.sharedUserManager(profileManager.mContext).getUserId(), tempTag, new AsyncCallback() {
                        @Override
                        public void finishedCallback(Object o) {
                            Profile profile = (Profile) o;
                            // The refetched profile's image put url replaces the one the server
                            // rejected; the task below repeats the outer handling without the
                            // Forbidden branch.
                            final String newUrl = profile.getImagePutUrl();
                            AsyncTask<Object,Float,String> putObjectAsyncTask = new AsyncTask<Object, Float, String>() {
                                @Override
                                protected String doInBackground(Object... params) {
                                    // does the uploading
                                    return Util.putFile(image_path,newUrl,"image/jpeg",new Util.ProgressInterface() {

                                        public void progress(float percent) {
                                            publishProgress(percent);
                                        }
                                    });
                                }

                                protected void onProgressUpdate(Float... param) {
                                    String result = Arrays.toString(param);
                                    String trimmedFloat = result.substring(result.indexOf("[")+1,result.indexOf("]"));
                                    int percentage = (int)(100*Float.parseFloat(trimmedFloat));
                                    ((MainActivity)mContext).showPhotoUploadProgress(percentage);
                                }

                                protected void onPostExecute(String result) {
                                    if ( result.equals("error")) {
                                        // There was an http error in util
                                        callback.errorCallback("There was an error uploading your photo", null);
                                    } else if (result.equals("outofmemoryerror")) {
                                        // There was an out of memory error in util
                                        callback.errorCallback("Your phone ran out of memory while uploading the image. Please close all other apps and try again.", null);
                                    } else if (result.equals("OK")) {
                                        callback.finishedCallback(result);
                                    } else {
                                        callback.errorCallback("There was an error uploading your photo.", null);
                                    }
                                }
                            };
                            putObjectAsyncTask.execute();
                        }

                        @Override
                        public void errorCallback(String s, Object o) {
                            callback.errorCallback(s,o);
                        }
                    });
                } else {
                    callback.errorCallback("There was an error uploading your photo.", null);
                }
            }
        };
        // AsyncTask requires execute to be called on the main thread; onProgressUpdate and
        // onPostExecute then run there too.
        putObjectAsyncTask.execute();
    }
}
