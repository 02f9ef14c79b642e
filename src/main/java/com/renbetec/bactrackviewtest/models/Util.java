package com.renbetec.bactrackviewtest.models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

/**
 * Helpers shared by the managers: user-facing text for Volley errors, the PUT of a file to a
 * signed URL, and the network check.
 */
public class Util {
    private final static String TAG = "Util";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int CHUNK_SIZE = 8 * 1024;

    /**
     * True if either the mobile or the Wi-Fi network is connected or connecting (a connection
     * still being set up counts as on), and false in every other state. A device without one of
     * the two radios (a Wi-Fi-only tablet) has no info for it: that type counts as disconnected.
     */
    public static boolean isInternetOn(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();
        NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();
        return mobile == NetworkInfo.State.CONNECTED ||
                mobile == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTED;
    }

    /**
     * Receives the fraction (0 to 1) of the file sent so far.
     */
    public interface ProgressInterface {
        void progress(float fraction);
    }

    /**
     * The backend's own message when the error body has one ("detail", else the first string in
     * the JSON object), else a plain message for the kind of failure.
     */
    public static String getErrorMessageFromVolleyError(VolleyError error) {
        if (error == null) {
            return "Something went wrong. Please try again.";
        }
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                String message = body.has("detail") ? body.optString("detail") : firstString(body);
                if (message != null && message.length() > 0) {
                    return message;
                }
            } catch (Exception e) {
                Log.d(TAG, "error body is not a JSON object");
            }
        }
        if (error instanceof NetworkError) {
            // also NoConnectionError
            return "No internet connection. Please check your connection and try again.";
        } else if (error instanceof TimeoutError) {
            return "The server took too long to respond. Please try again.";
        } else if (error instanceof AuthFailureError) {
            return "Your login could not be verified. Please log in again.";
        } else if (error instanceof ServerError) {
            return "The server had a problem. Please try again later.";
        }
        return "Something went wrong. Please try again.";
    }

    // First non-empty string in a JSON object's values or arrays, depth first; null if none.
    private static String firstString(Object json) throws JSONException {
        if (json instanceof String) {
            return ((String) json).length() > 0 ? (String) json : null;
        } else if (json instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String found = firstString(((JSONObject) json).get(keys.next()));
                if (found != null) {
                    return found;
                }
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                String found = firstString(((JSONArray) json).get(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String putFile(String path, String url, String contentType) {
        return putFile(path, url, contentType, null);
    }

    /**
     * PUTs the file's bytes to url (no OAuth) and returns "OK" on 2xx, "Forbidden" on 403,
     * "connection timeout", "outofmemoryerror", else "error". Blocking: call it off the main thread.
     */
    public static String putFile(String path, String url, String contentType, ProgressInterface progress) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            File file = new File(path);
            long total = file.length();
            in = new FileInputStream(file);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode((int) total);

            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            long sent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (progress != null) {
                    progress.progress((float) sent / total);
                }
            }
            out.close();

            int status = connection.getResponseCode();
            Log.d(TAG, "putFile " + path + " -> " + status);
            if (status >= 200 && status < 300) {
                return "OK";
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                return "Forbidden";
            }
            return "error";
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "putFile timed out: " + e);
            return "connection timeout";
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "putFile ran out of memory");
            return "outofmemoryerror";
        } catch (Exception e) {
            Log.d(TAG, "putFile failed: " + e);
            return "error";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "close failed: " + e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
