// Stand-in for Firebase Crash Reporting: non-fatal reports are written to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "non-fatal report", throwable);
    }
}
