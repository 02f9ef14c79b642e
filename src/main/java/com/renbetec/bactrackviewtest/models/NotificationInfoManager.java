/*
 * Keeps the latest push notification in a private SharedPreferences file called
 * "NotificationInfoManager". FcmIncomingMessageService writes it through the two storeNotification
 * overloads, and each clears the earlier values first. getCachedNotifcationInfo turns the stored
 * values back into a NotificationInfo, using false, -1 and null for missing keys.
 * TestResultsFragment clears them after a reading is saved. Every write uses commit(), so the
 * values are on disk before the call returns.
 */
package com.renbetec.bactrackviewtest.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NotificationInfoManager {

    private final static String TAG = "NotificationInfoManager";

    private final static String NOTIFICATION_INFO_MANAGER = "NotificationInfoManager";

    private final static String REQUEST_TEST_RECEIVED = "request_test_received";
    private final static String IS_FROM_NOTIFICATION = "is_from_notification";
    private final static String IS_VALID = "is_to_active";
    private final static String REQUEST_ID = "request_id";
    private final static String SCHEDULED_DATETIME = "scheduled_datetime";

    /**
     * Only the photo overload of storeNotification sets this key, and
     * invalidateCachedNotificationInfo does not remove it.
     */
    private final static String PHOTO_UPDATE_REQUIRED_RECEIVED = "photo_update_required_received";

    private static NotificationInfoManager mInstance = null;

    private Context mContext;


    /**
     * Creates the instance on first use without locking and keeps the Context from that first
     * call. Contexts passed in later calls are ignored.
     */
    public static NotificationInfoManager sharedNotificationInfoManager(Context context){
        if(mInstance == null) {
            mInstance = new NotificationInfoManager(context);
        }
        return mInstance;
    }

    private NotificationInfoManager(Context context) {
        mContext = context;
    }

    public void invalidateCachedNotificationInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences(NOTIFICATION_INFO_MANAGER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(REQUEST_ID);
        editor.remove(SCHEDULED_DATETIME);
        editor.remove(IS_FROM_NOTIFICATION);
        editor.remove(REQUEST_TEST_RECEIVED);
        editor.remove(IS_VALID);

        // Writes synchronously, so a read right after this sees the cleared values.
        editor.commit();
    }


    public NotificationInfo getCachedNotifcationInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences(NOTIFICATION_INFO_MANAGER, Context.MODE_PRIVATE);
        boolean requestTestReceived = prefs.getBoolean(REQUEST_TEST_RECEIVED, false);
        boolean isFromNotification = prefs.getBoolean(IS_FROM_NOTIFICATION, false);
        boolean isValid = prefs.getBoolean(IS_VALID, false);

        int requestId = prefs.getInt(REQUEST_ID, -1);

        String startDateCallbackStr= prefs.getString(SCHEDULED_DATETIME, null);
        Date scheduledDateTimeDate = null;
        if (startDateCallbackStr != null) {
            // Matches the 'T'-joined, offset-free string from FcmIncomingMessageService and reads
            // it as UTC. If the string does not match, the date stays null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                scheduledDateTimeDate = dateFormat.parse(startDateCallbackStr);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return new NotificationInfo(requestTestReceived, isFromNotification, isValid, requestId, scheduledDateTimeDate);
    }


    void storeNotification(int requestId, String startDateCallbackStr) {

        // Clearing first means no field from an earlier notification is mixed with this one.
        invalidateCachedNotificationInfo();
        SharedPreferences prefs = mContext.getSharedPreferences(NOTIFICATION_INFO_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(REQUEST_TEST_RECEIVED, true);
        editor.putBoolean(IS_FROM_NOTIFICATION,true);
        editor.putBoolean(IS_VALID,true);

        editor.putString(SCHEDULED_DATETIME, startDateCallbackStr);
        editor.putInt(REQUEST_ID, requestId);

        editor.commit();
    }

    /**
     * Stores no request id or test flag, so a later read gives requestTestReceived false and
     * requestId -1 with isValid true.
     */
    void storeNotification(String notificationTitle) {

        invalidateCachedNotificationInfo();
        SharedPreferences prefs = mContext.getSharedPreferences(NOTIFICATION_INFO_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(IS_FROM_NOTIFICATION,true);
        editor.putBoolean(IS_VALID,true);


        if(notificationTitle.equalsIgnoreCase("New Photo Requested")){
            editor.putBoolean(PHOTO_UPDATE_REQUIRED_RECEIVED,true);
        }

        editor.commit();
    }
}
