/*
 * Handles Firebase data messages and sorts them by their "title" value. A title of "New Photo
 * Requested", compared ignoring case, posts a camera notification, stores a photo flag and
 * broadcasts "new_photo_request_received". Any other title is treated as a test request. Its
 * "scheduled_datetime" and "request_id" are parsed, a notification is posted, the request is
 * stored through NotificationInfoManager, and "request_test_received" is broadcast with the same
 * extras the notification intent carries. Both kinds post under FcmTokenService.NOTIFICATION_ID,
 * so a new notification replaces the one before it.
 */
package com.renbetec.bactrackviewtest.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * FirebaseMessagingService
 */

public class FcmIncomingMessageService extends FirebaseMessagingService {

    private final String TAG= "FcmIncomingMessage";
    /**
     * Holds the scheduled time without fraction or offset, with its date–time gap turned into 'T',
     * in the form NotificationInfoManager parses as UTC.
     */
    private String startDateStr;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Title: " + remoteMessage.getData().get("title"));
        Log.d(TAG, "Notification Body: " + remoteMessage.getData().get("body"));

        // ZZZZ reads numeric offsets such as +0200, and the UTC zone applies only when no offset
        // is present.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZ");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String notificationTitle = remoteMessage.getData().get("title");
        Log.d(TAG, "=== remote Message Title: " + notificationTitle);


        NotificationInfoManager notificationInfoManager = NotificationInfoManager.sharedNotificationInfoManager(getApplicationContext());

        // new photo request
        if(notificationTitle.equalsIgnoreCase("New Photo Requested")){

            sendUpdatePhotoNotification(remoteMessage.getData().get("title"),
                    remoteMessage.getData().get("body"));

            // store the notification
            notificationInfoManager.storeNotification(remoteMessage.getData().get("title"));


            Intent localBroadcast = new Intent("new_photo_request_received");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localBroadcast);


        } else {
            // normal test request
            Date utcDate = null;
            try {
                String scheduledDateTimeStr = remoteMessage.getData().get("scheduled_datetime");

                // strip fractional seconds, keeping the zone offset
                int decimalIndex = scheduledDateTimeStr.indexOf('.');
                if (decimalIndex != -1) {
                    // The offset (either sign) or zone letter follows the fraction's digits.
                    int timeSeparatorIndex = decimalIndex + 1 + scheduledDateTimeStr.substring(decimalIndex + 1).replaceFirst("\\D.*", "").length();
                    // startDateStr keeps only the part before '.', which drops the offset too; a
                    // value ending ":45.123+0200" is stored ending ":45".
                    startDateStr = scheduledDateTimeStr.substring(0, decimalIndex);
                    scheduledDateTimeStr = scheduledDateTimeStr.substring(0, decimalIndex) + scheduledDateTimeStr.substring(timeSeparatorIndex, scheduledDateTimeStr.length());
                } else {
                    startDateStr = scheduledDateTimeStr;
                }

                // The pattern's offset has no zone letter, so a trailing "Z" (UTC) is read as +0000.
                utcDate = utcFormat.parse(scheduledDateTimeStr.replaceFirst("Z$", "+0000"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If parsing failed, utcDate stays null, and the notification and broadcast still go
            // out with a null scheduled time.
            final String requestIdStr = remoteMessage.getData().get("request_id");

            // A missing "request_id" becomes -1. A non-numeric value throws NumberFormatException
            // out of this method, before any notification is posted.
            final int requestId = (requestIdStr == null) ? -1 : Integer.parseInt(requestIdStr);

            sendNotification(requestId, remoteMessage.getData().get("title"),
                    remoteMessage.getData().get("body"),
                    utcDate);


            if(startDateStr != null){
                // Each run of whitespace, '|' or non-breaking space becomes a single 'T', so a
                // space between date and time gives the "yyyy-MM-dd'T'HH:mm:ss" shape read back
                // later.
                startDateStr = startDateStr.replaceAll("[\\s|\\u00A0]+", "T");
            }

            // storeNotification commits synchronously, so receivers of the broadcast below can
            // already read the stored request.
            notificationInfoManager.storeNotification(requestId, startDateStr);


            Intent localBroadcast = new Intent("request_test_received");
            localBroadcast.putExtra("scheduled_datetime", utcDate);
            localBroadcast.putExtra("request_id", requestId);
            localBroadcast.putExtra("request_test_received", true);
            localBroadcast.putExtra("is_from_notification", true);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localBroadcast);

        }
    }

    public void sendNotification(int requestId, String notificationTitle, String notificationMessage, Date scheduledDateTime) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("request_test_received", true);
        intent.putExtra("scheduled_datetime", scheduledDateTime);
        intent.putExtra("request_id", requestId);
        intent.putExtra("is_from_notification", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Both notification methods use request code 0 with the same MainActivity component.
        // FLAG_UPDATE_CURRENT therefore replaces the extras of any earlier pending intent with
        // these.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_breathalyzer_1);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.blownow_02)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setSound(alarmSound)
                .setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
            // The channel is named after this notification's title. Creating an id that already
            // exists keeps its first sound and importance, so the custom sound applies only if
            // this method creates the channel first.
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    notificationTitle, NotificationManager.IMPORTANCE_HIGH);
            // From 8.0 on the channel, not the builder, gives the sound.
            notificationChannel.setSound(alarmSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder.setChannelId(channelId);
        }

        // Posting under the shared id replaces any earlier test or photo notification.
        notificationManager.notify(FcmTokenService.NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Like sendNotification, but the intent has only the photo flag, and the notification uses the
     * default sound and vibration on the same channel id.
     */
    public void sendUpdatePhotoNotification(String notificationTitle, String notificationMessage) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("new_photo_request_received", true);
        intent.putExtra("is_from_notification", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icn_camera)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    notificationTitle, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(FcmTokenService.NOTIFICATION_ID, notificationBuilder.build());
    }

}
