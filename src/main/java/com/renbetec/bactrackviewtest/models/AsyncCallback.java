package com.renbetec.bactrackviewtest.models;

/**
 * Interface for asynchronous events (such as network calls) that return results or error
 */
public interface AsyncCallback {

    /**
     * Called with the result on success. errorCallback gets a message and an optional object.
     */
    void finishedCallback(Object result);
    void errorCallback(String errorString, Object object);
}
