package com.renbetec.bactrackviewtest.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Keeps the id of the test request the user is answering (-1 for none) and tells the backend when
 * that request was received and completed.
 */
public class RequestManager {

    private static final String TAG = "RequestManager";

    private static final String REQUEST_MANAGER = "RequestManager";
    private static final String PENDING_REQUEST_ID = "pending_request_id";

    private static RequestManager mInstance;

    private final Context mContext;

    /**
     * The first Context passed is kept for the life of the process.
     */
    public static RequestManager sharedRequestManager(Context context) {
        if (mInstance == null) {
            mInstance = new RequestManager(context);
        }
        return mInstance;
    }

    private RequestManager(Context context) {
        mContext = context;
    }

    public void setPendingRequestId(int requestId) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(REQUEST_MANAGER, Context.MODE_PRIVATE).edit();
        editor.putInt(PENDING_REQUEST_ID, requestId);
        editor.commit();
    }

    public int getPendingRequestId() {
        return mContext.getSharedPreferences(REQUEST_MANAGER, Context.MODE_PRIVATE).getInt(PENDING_REQUEST_ID, -1);
    }

    /**
     * Marks the pending request received. With no pending request, or nobody logged in, the
     * callback finishes at once and nothing is sent.
     */
    public void notifyPendingRequestReceived(AsyncCallback callback) {
        int requestId = getPendingRequestId();
        RequestQueue queue = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser();
        if (requestId == -1 || queue == null) {
            callback.finishedCallback(null);
            return;
        }
        queue.add(requestStatusRequest(requestId, "received", callback));
    }

    /**
     * Marks the pending request completed; once the backend agrees, the pending id is cleared
     * unless a newer request replaced it meanwhile.
     */
    public void notifyPendingRequestCompleted() {
        final int requestId = getPendingRequestId();
        RequestQueue queue = OAuthRequestQueueSingleton.sharedOAuthRequestQueueSingleton(mContext).getRequestQueueForLoggedInUser();
        if (requestId == -1 || queue == null) {
            return;
        }
        queue.add(requestStatusRequest(requestId, "completed", new AsyncCallback() {
            @Override
            public void finishedCallback(Object result) {
                if (getPendingRequestId() == requestId) {
                    setPendingRequestId(-1);
                }
            }

            @Override
            public void errorCallback(String errorString, Object object) {
                Log.d(TAG, "request " + requestId + " not marked completed: " + errorString);
            }
        }));
    }

    // Expected endpoint: POST /api/requests/{request_id}/received/ or .../completed/
    private JsonObjectRequest requestStatusRequest(final int requestId, final String status, final AsyncCallback callback) {
        String endpoint = "https://service.example/api/requests/" + Integer.toString(requestId) + "/" + status + "/";
        return new JsonObjectRequest(Request.Method.POST, endpoint, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "request " + requestId + " " + status + ": " + response);
                callback.finishedCallback(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.errorCallback(Util.getErrorMessageFromVolleyError(error), null);
            }
        });
    }
}
