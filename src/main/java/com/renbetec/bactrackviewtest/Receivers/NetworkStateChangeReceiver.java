/*
 * Each broadcast is handled the same way, whatever its action. The current active network is read
 * from ConnectivityManager rather than from the intent's extras, and the yes or no answer goes out
 * through LocalBroadcastManager, so only receivers in this app's own process get it.
 */
package com.renbetec.bactrackviewtest.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Turns system connectivity and Wi-Fi state broadcasts into the local broadcast
 * ".Receivers.NetworkAvailable" with the boolean extra "isNetworkAvailable".
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
    private final static String TAG = "NetworkStateChange";

    /**
     * Listeners in the app must register for this exact string, which carries no package prefix.
     */
    private static final String NETWORK_AVAILABLE_ACTION = ".Receivers.NetworkAvailable";
    private static final String IS_NETWORK_AVAILABLE = "isNetworkAvailable";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as available. No active network at all
        // gives false.
        boolean isNetworkAvailable = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Log.d(TAG, intent.getAction() + ": network available " + isNetworkAvailable);

        Intent networkIntent = new Intent(NETWORK_AVAILABLE_ACTION);
        networkIntent.putExtra(IS_NETWORK_AVAILABLE, isNetworkAvailable);
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent);
    }
}
