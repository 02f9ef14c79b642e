package com.renbetec.bactrackviewtest.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Singleton for the logged-in user: its id, username, email, OAuth token ("account key") and
 * token secret ("account secret") and the push token live in the "UserManager" SharedPreferences
 * file, so a sign-in survives a restart. Account calls go through the anonymous OAuth queue.
 */
public class UserManager {
    private final static String TAG = "UserManager";

    private static final String USER_MANAGER = "UserManager";
    private static final String USER_ID = "user_id";
    private static final String USER_USERNAME = "username";
    private static final String USER_EMAIL = "email";
    private static final String ACCOUNT_KEY = "account_key";
    private static final String ACCOUNT_SECRET = "account_secret";
    private static final String PUSH_TOKEN = "push_token";

    private static final String BASE_URL = "https://service.example/api/";

    private static UserManager mInstance = null;
    private Context mContext;

    /**
     * Created on the first call only; later contexts are ignored. Synchronized because the
     * reading upload timer asks for it from a background thread.
     */
    public static synchronized UserManager sharedUserManager(Context context) {
        if (mInstance == null) {
            mInstance = new UserManager(context);
        }
        return mInstance;
    }

    private UserManager(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(USER_MANAGER, Context.MODE_PRIVATE);
    }

    public boolean getIsLoggedIn() {
        return getUserId() != -1 && getAccountKey() != null && getAccountSecret() != null;
    }

    /**
     * Null while nobody is logged in.
     */
    public User getLoggedInUser() {
        if (!getIsLoggedIn()) {
            return null;
        }
        SharedPreferences preferences = getPreferences();
        return new User(preferences.getInt(USER_ID, -1), preferences.getString(USER_USERNAME, null),
                preferences.getString(USER_EMAIL, null));
    }

    public int getUserId() {
        return getPreferences().getInt(USER_ID, -1);
    }

    public String getAccountKey() {
        return getPreferences().getString(ACCOUNT_KEY, null);
    }

    public String getAccountSecret() {
        return getPreferences().getString(ACCOUNT_SECRET, null);
    }

    /**
     * Forgets the user and its token pair (the push token stays). The logged-in queue is signed
     * with that pair, so it is dropped too and the next user gets a fresh one.
     */
    public void logout() {
        Log.d(TAG, "logout");
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(USER_ID);
        editor.remove(USER_USERNAME);
        editor.remove(USER_EMAIL);
        editor.remove(ACCOUNT_KEY);
        editor.remove(ACCOUNT_SECRET);
        editor.commit();

        OAuthRequestQueueSingleton queues = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext);
        if (queues.mLoggedInRequestQueue != null) {
            queues.mLoggedInRequestQueue.stop();
            queues.mLoggedInRequestQueue = null;
        }
    }

    /**
     * Keeps the token and, while a user is logged in, sends it to the backend.
     */
    public void setPushToken(String pushToken) {
        getPreferences().edit().putString(PUSH_TOKEN, pushToken).commit();
        if (!getIsLoggedIn()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String url = BASE_URL + "users/" + getUserId() + "/push_token/";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "push token sent: " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "push token not sent: " + Util.getErrorMessageFromVolleyError(error));
                    }
                });
        send(OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser(), request, null);
    }

    /**
     * Looks up the user an unused invite code belongs to; finishedCallback gets that User.
     */
    public void getUserForInviteCodeWithCallback(String inviteCode, String tag, final AsyncCallback callback) {
        String encodedCode;
        try {
            encodedCode = URLEncoder.encode(inviteCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            callback.errorCallback(e.getMessage(), null);
            return;
        }
        sendAnonymous(Request.Method.GET, BASE_URL + "invites/?code=" + encodedCode, null, tag, userCallback(callback));
    }

    /**
     * Gives the invited user its username and password; finishedCallback gets the updated User.
     * This does not log in.
     */
    public void updateAccountWithUsername(String username, String password, String email, String inviteCode,
                                          String tag, final AsyncCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("invite_code", inviteCode);
            body.put("username", username);
            body.put("password", password);
            body.put("email", email);
        } catch (JSONException e) {
            callback.errorCallback(e.getMessage(), null);
            return;
        }
        sendAnonymous(Request.Method.POST, BASE_URL + "invites/accept/", body, tag, userCallback(callback));
    }

    /**
     * On success the user and its token pair are stored (the user is then logged in) and
     * finishedCallback gets the User.
     */
    public void loginWithUsernameAndPasswordWithCallback(String username, String password, String tag,
                                                         final AsyncCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            callback.errorCallback(e.getMessage(), null);
            return;
        }
        sendAnonymous(Request.Method.POST, BASE_URL + "login/", body, tag, new AsyncCallback() {
            @Override
            public void finishedCallback(Object response) {
                JSONObject json = (JSONObject) response;
                User user = userFromJson(json);
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putInt(USER_ID, user.getId());
                editor.putString(USER_USERNAME, user.getUsername());
                editor.putString(USER_EMAIL, user.getEmail());
                editor.putString(ACCOUNT_KEY, json.optString("token", null));
                editor.putString(ACCOUNT_SECRET, json.optString("token_secret", null));
                editor.commit();
                Log.d(TAG, "logged in user " + user.getId());
                // A token refreshed while nobody was logged in is sent for this user now.
                String pushToken = getPreferences().getString(PUSH_TOKEN, null);
                if (pushToken != null) {
                    setPushToken(pushToken);
                }
                callback.finishedCallback(user);
            }

            @Override
            public void errorCallback(String errorString, Object object) {
                callback.errorCallback(errorString, object);
            }
        });
    }

    /**
     * Asks the backend to send password reset instructions; finishedCallback gets its message.
     */
    public void retrievePasswordWithEmailWithCallback(String email, final AsyncCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
            callback.errorCallback(e.getMessage(), null);
            return;
        }
        sendAnonymous(Request.Method.POST, BASE_URL + "password_reset/", body, null, new AsyncCallback() {
            @Override
            public void finishedCallback(Object response) {
                callback.finishedCallback(((JSONObject) response).optString("detail"));
            }

            @Override
            public void errorCallback(String errorString, Object object) {
                callback.errorCallback(errorString, object);
            }
        });
    }

    public void cancelLoginWithUsernameandPasswordWithCallback(String tag) {
        getAnonymousQueue().cancelAll(tag);
    }

    public void cancelAccountWithUsernameCallback(String tag) {
        getAnonymousQueue().cancelAll(tag);
    }

    private RequestQueue getAnonymousQueue() {
        return OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForAnonymousUser();
    }

    /**
     * Sends a JSON request through the anonymous queue. The JSONObject response reaches
     * finishedCallback; a failure reaches errorCallback with the backend's message.
     */
    private void sendAnonymous(int method, String url, JSONObject body, String tag, final AsyncCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse: " + response.toString());
                        callback.finishedCallback(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = Util.getErrorMessageFromVolleyError(error);
                        Log.d(TAG, "onError: " + errorMessage);
                        callback.errorCallback(errorMessage, null);
                    }
                });
        send(getAnonymousQueue(), request, tag);
    }

    private void send(RequestQueue queue, Request<?> request, String tag) {
        if (tag != null) {
            request.setTag(tag);
        }
        // No retries: a repeated POST could use an invite twice.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /** Hands a JSON user response on to callback as a User; errors pass unchanged. */
    private static AsyncCallback userCallback(final AsyncCallback callback) {
        return new AsyncCallback() {
            @Override
            public void finishedCallback(Object response) {
                callback.finishedCallback(userFromJson((JSONObject) response));
            }

            @Override
            public void errorCallback(String errorString, Object object) {
                callback.errorCallback(errorString, object);
            }
        };
    }

    private static User userFromJson(JSONObject json) {
        return new User(json.optInt("id", -1),
                json.isNull("username") ? null : json.optString("username"),
                json.isNull("email") ? null : json.optString("email"));
    }
}
