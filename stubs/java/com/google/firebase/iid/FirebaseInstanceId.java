// Stand-in for Firebase Instance ID: holds the push token that the push service last issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }

    void setToken(String token) {
        mToken = token;
    }
}
