/*
 * Receives Firebase instance-ID token refreshes and stores each new token as the user's push token
 * through UserManager. NOTIFICATION_ID is the single id under which FcmIncomingMessageService
 * posts every notification.
 */
package com.renbetec.bactrackviewtest.models;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * FirebaseInstanceIdService
 */

public class FcmTokenService extends FirebaseInstanceIdService {

    private static final String TAG = "FcmTokenService";
    public static final int NOTIFICATION_ID = 111;
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Store the token as the user's push token.
        UserManager.sharedUserManager(getApplicationContext()).setPushToken(refreshedToken);
    }

}
