package com.renbetec.bactrackviewtest.models;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;

/**
 * Volley HTTP stack that signs each HttpURLConnection with the given OAuth consumer just before it
 * is used.
 */
public class OAuthStack extends HurlStack {

    private final OAuthConsumer mConsumer;
    private Map<String, String> mExtraHeaders;
    /**
     * createConnection only receives the URL, so the Request is parked here for the dispatcher
     * thread that performs it until its connection is created on that same thread.
     */
    private final ThreadLocal<Request<?>> mRequests = new ThreadLocal<>();

    /**
     * This overload allows the sender to add additional headers.
     *
     * @param consumer  OAuthConsumer that has the key and secret used to sign the request.
     * @param headers   Additional headers to add to each HTTP request.
     *
     */
    public OAuthStack(OAuthConsumer consumer,Map<String,String> headers){
        mConsumer = consumer;
        mExtraHeaders = headers;
    }
    /**
     * Signs every connection with the given OAuth consumer.
     *
     * @param consumer  OAuthConsumer that has the key and secret used to sign the request.
     *
     */
    public OAuthStack(OAuthConsumer consumer){
        // With this constructor no extra headers are added, because mExtraHeaders stays null.
        mConsumer = consumer;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Must run before super.performRequest, which calls createConnection on this same thread.
        // A thread with no entry makes the lookup below throw NullPointerException.
        mRequests.set(request);
        return super.performRequest(request, additionalHeaders);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // If we have any extra headers to add to each request, add them to the connection
        if (mExtraHeaders != null) {
            for (String key : mExtraHeaders.keySet()) {
                connection.setRequestProperty(key, mExtraHeaders.get(key));
            }
        }

        // Determine the HTTP request method and set the connection.
        int method = mRequests.get().getMethod();
        // The method has to be set before signing, because the OAuth signature covers the HTTP
        // method.
        switch (method) {
            case Request.Method.GET:
                connection.setRequestMethod("GET");
                break;
            case Request.Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Request.Method.POST:
                connection.setRequestMethod("POST");
                break;
            case Request.Method.PUT:
                connection.setRequestMethod("PUT");
                break;
            case Request.Method.HEAD:
                connection.setRequestMethod("HEAD");
                break;
            case Request.Method.OPTIONS:
                connection.setRequestMethod("OPTIONS");
                break;
            case Request.Method.TRACE:
                connection.setRequestMethod("TRACE");
                break;
            case Request.Method.PATCH:
                connection.setRequestMethod("PATCH");
                break;
            // Any other code, including Volley's deprecated get-or-post value, is sent and signed
            // as GET.
            default:
                connection.setRequestMethod("GET");
                break;
        }

        // Remove this request from the thread
        mRequests.remove();

        // If signing fails, the exception is only printed and the connection is returned unsigned,
        // still carrying the extra headers.
        try {
            mConsumer.sign(connection);
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        }

        return connection;
    }
}
