/*
 * Holds one snapshot of the cached notification state that
 * NotificationInfoManager.getCachedNotifcationInfo builds from shared preferences. Fields are set
 * only in the constructor, and no setters exist.
 */
package com.renbetec.bactrackviewtest.models;

import java.util.Date;

public class NotificationInfo {
    private boolean requestTestReceived;
    private boolean isFromNotification;
    private boolean isToActive;
    private int requestId;
    private Date scheduledDateTime;


    public NotificationInfo(boolean requestTestReceived, boolean isFromNotification, boolean isToActive, int requestId, Date scheduledDateTime) {
        this.requestTestReceived = requestTestReceived;
        this.isFromNotification = isFromNotification;
        this.requestId = requestId;
        this.scheduledDateTime = scheduledDateTime;
        this.isToActive = isToActive;
    }

    public boolean isRequestTestReceived() {
        return requestTestReceived;
    }

    public boolean isFromNotification() {
        return isFromNotification;
    }

    /**
     * Reports the isToActive field, which storeNotification stores as true under the
     * "is_to_active" key.
     */
    public boolean isValid() { return isToActive; }

    public int getRequestId() {
        return requestId;
    }

    public Date getScheduledDateTime() {
        return scheduledDateTime;
    }

}
