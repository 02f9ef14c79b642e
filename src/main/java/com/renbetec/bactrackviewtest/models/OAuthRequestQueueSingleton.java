/*
 * Lazily builds and caches two Volley request queues whose HTTP stack is an OAuthStack, so
 * requests sent through them are OAuth-signed with HMAC-SHA1 in the Authorization header. The
 * single instance is created by sharedOAuthRequestQueueSingleton and keeps the first Context it is
 * given, and both queues are built on that context's application context. The anonymous queue
 * signs with the consumer credentials only. The logged-in queue also carries the token and secret
 * read from UserManager plus two extra headers, and it is handed out only while UserManager
 * reports a logged-in user.
 */
package com.renbetec.bactrackviewtest.models;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;
import oauth.signpost.signature.HmacSha1MessageSigner;

public class OAuthRequestQueueSingleton {

    RequestQueue mLoggedInRequestQueue;
    RequestQueue mAnonymousRequestQueue;
    static OAuthRequestQueueSingleton mInstance;
    Context mContext;

    private OAuthRequestQueueSingleton(Context context) {
        mContext = context;
    }
    /**
     * Synchronized so two threads cannot both create an instance; the context passed on any later
     * call is ignored.
     */
    public static synchronized OAuthRequestQueueSingleton sharedOAuthRequestQueueSingleton(Context context){
        if (mInstance == null) {
            mInstance = new OAuthRequestQueueSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueueForAnonymousUser(){
        if (mAnonymousRequestQueue == null) {
            OAuthConsumer oAuthConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
            oAuthConsumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy());
            oAuthConsumer.setMessageSigner(new HmacSha1MessageSigner());
            HttpParameters oAuthParams = new HttpParameters();
            oAuthParams.put("oauth_callback", "oob");
            oAuthConsumer.setAdditionalParameters(oAuthParams);
            mAnonymousRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new OAuthStack(oAuthConsumer));
        }
        return mAnonymousRequestQueue;
    }

    public RequestQueue getRequestQueueForLoggedInUser(){

        if (!UserManager.sharedUserManager(mContext.getApplicationContext()).getIsLoggedIn()) {
            return null;
        }
        UserManager userManager = UserManager.sharedUserManager(mContext.getApplicationContext());
        String token = userManager.getAccountKey();
        String tokenSecret = userManager.getAccountSecret();
        // Integer.toString gives the decimal id, so 42 becomes "42", which is sent as the User-ID
        // header.
        String userID = (Integer.toString(userManager.getUserId()));



        // The queue is built only once, so later calls return the cached queue without rereading
        // credentials. A null token or secret leaves the field null, and null is returned.
        if (mLoggedInRequestQueue == null && token != null && tokenSecret != null) {
            OAuthConsumer oAuthConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
            oAuthConsumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy());
            oAuthConsumer.setMessageSigner(new HmacSha1MessageSigner());
            oAuthConsumer.setTokenWithSecret(token, tokenSecret);

            // Extra headers sent with every signed request of the logged-in user
            Map<String, String> myHeaders = new HashMap<>();
            myHeaders.put("Authorization", "OAuth realm=\"all\"");
            myHeaders.put("User-ID", userID);
            mLoggedInRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new OAuthStack(oAuthConsumer, myHeaders));
        }
        return mLoggedInRequestQueue;
    }
}
