/*
 * Holds one reading, built from server JSON by readingFromJsonObject and written out with Gson,
 * where the Expose and SerializedName annotations choose which fields are written and under which
 * names. A missed entry carries only an id, a profile, a time and the missed flag, with BAC level
 * -1; a normal entry also gets a location, a zone, a uuid and device fields. The Location, Date
 * and TimeZone fields are kept out of serialization, while the public string fields and the
 * location list are serialized; timestampString and timezoneString are never set in this class.
 */
package com.renbetec.bactrackviewtest.models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reading {
    @Expose
    @SerializedName("reading_id") private final int mReadingId;
    /**
     * serialize = false keeps these fields out of Gson output when Gson honours only
     * Expose-annotated fields.
     */
    @Expose(serialize = false)  private final boolean   mMissed;

    @Expose
    @SerializedName("profile_id") private final int mProfileId;

    @Expose
    @SerializedName("bac_level") private final double  mBacLevel;

    @Expose(serialize = false)  private final Location mLocation;

    @Expose
    @SerializedName("video_path") private String mVideoPath;
    @Expose
    @SerializedName("timestamp") public String  timestampString;
    @Expose
    @SerializedName("timezone") public String timezoneString;
    
    @Expose(serialize = false) private final Date mTimestamp;
    @Expose(serialize = false) private final TimeZone mTimezone;
    @Expose
    @SerializedName("device_id") private final String mDeviceID;

    @Expose
    @SerializedName("alcohol_device_model") private final String mDeviceName;
    
    @Expose
    @SerializedName("location") private ArrayList locationArray;

    @Expose
    @SerializedName("uuid") public String mReadingUUID;


    /**
     * Device model comes before device id in the arguments, the reverse of the field order above.
     */
    public Reading(int inReadingId, int inProfileId, double inBACLevel, Location inLocation, Date inTimestamp, TimeZone inTimezone, String inVideoPath, boolean missed, String inAlcoholDeviceModel, String inDeviceID, String inReadingUUID ) {
        mMissed = missed;
        mReadingId = inReadingId;
        mProfileId = inProfileId;
        mBacLevel = inBACLevel;
        mLocation = inLocation;
        mTimestamp = inTimestamp;
        mVideoPath = inVideoPath;
        mTimezone = inTimezone;
        mDeviceID = inDeviceID;
        mDeviceName = inAlcoholDeviceModel;
        mReadingUUID = inReadingUUID;
    }

    public int getProfileId() { return mProfileId; }
    
    public String getDeviceName() { return mDeviceName; }

    public double getBacLevel() {
        return mBacLevel;
    }
    
    public Location getLocation() {
        return mLocation;
    }
    
    public String getVideoPath() {
        return mVideoPath;
    }
    
    public void setVideoPath(String inVideoPath) { mVideoPath = inVideoPath; }
    
    public Date getTimestamp() {
        return mTimestamp;
    }
    
    public TimeZone getTimezone() {
        return mTimezone;
    }

    public int getReadingId() {
        return mReadingId;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public String getDeviceID() { return mDeviceID; }
    public static Reading readingFromJsonObject( JSONObject readingJsonObject ) {
        // Populate a Reading object from a JSONObject and return it
        int profileId;
        double bacLevel;
        Location location;
        String videoPath;
        Date timestamp = null;
        TimeZone timezone = null;
        String deviceModel = null;
        String deviceIDString = null;
        String deviceTaggedImage = null;
        String readingUUID = null;
        boolean missed = false;
        int readingId;


        try {
            // optBoolean gives false when missed is absent, so such entries take the normal
            // branch. A missed entry takes its profile from target_user and its time from
            // last_received in microsecond form; an absent last_received yields an empty string,
            // which fails to parse and makes the method return null.
            if (readingJsonObject.optBoolean("missed")) {
                timestamp = parseMicrosecondTime(readingJsonObject.optString("last_received"));
                profileId = readingJsonObject.optInt("target_user");
                bacLevel = -1;
                location = null;
                timezone = null;
                readingUUID = null;
                videoPath = null;
                missed = true;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Normal entries read last_received without a fraction; a timestamp field, when
                // present, overrides it below.
                timestamp = readingJsonObject.has(  "last_received" ) ? sdf.parse( readingJsonObject.getString("last_received") ) : null;
                profileId = readingJsonObject.optInt("profile");

                // A missing location becomes latitude and longitude 0, 0 rather than null, so a
                // normal reading always carries a Location.
                if (readingJsonObject.has("location")) {
                    JSONArray locationJson = readingJsonObject.getJSONArray("location");
                    location = new Location("");
                    location.setLatitude(locationJson.getDouble(0));
                    location.setLongitude(locationJson.getDouble(1));
                } else {
                    location = new Location("");
                    location.setLatitude(0.0);
                    location.setLongitude(0.0);
                }

                // optDouble gives NaN when bac_level is absent, and TimeZone.getTimeZone falls
                // back to GMT for an unknown or empty zone id.
                bacLevel = readingJsonObject.optDouble("bac_level");
                timezone = TimeZone.getTimeZone(readingJsonObject.optString("timezone"));
                readingUUID = readingJsonObject.optString("uuid");
                deviceIDString = readingJsonObject.optString("device_id");
                // alcohol_device_model is preferred; device_model is the fallback, and an empty
                // string results when neither is present.
                deviceModel = readingJsonObject.has("alcohol_device_model") ? readingJsonObject.getString("alcohol_device_model") : readingJsonObject.optString("device_model");

                if (readingJsonObject.has("timestamp")) {
                    // With a six-digit fraction too.
                    timestamp = parseMicrosecondTime(readingJsonObject.getString("timestamp"));
                }

                // Get the path to the tagged image, if any
                if (readingJsonObject.has("photo")) {
                    // substring(1) drops the first character of the photo path before the service
                    // host is put in front.
                    String photoPath = readingJsonObject.getString("photo").substring(1);
                    deviceTaggedImage = "https://service.example/" + photoPath;
                }
                videoPath = null;
            }

            // The id is read with getInt after either branch, so an entry without an id makes the
            // whole parse return null.
            readingId = readingJsonObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return  null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return new Reading(
                readingId,
                profileId,
                bacLevel,
                location,
                timestamp,
                timezone,
                videoPath,
                missed,

                deviceModel,
                deviceIDString,
                readingUUID
        );
    }

    /**
     * Parses a GMT server time with a six-digit fraction, such as 2026-01-02T03:04:05.123456Z. The
     * fraction is microseconds, so it is cut to milliseconds for the pattern.
     */
    private static Date parseMicrosecondTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The regex keeps the first three fraction digits and drops the rest, so .123456Z becomes
        // .123Z and parses as 123 ms; a three-digit fraction passes through unchanged.
        return format.parse(time.replaceFirst("(\\.\\d{3})\\d+", "$1"));
    }

    /**
     * Replaces the list with each element's string form; a null array gives an empty list, and an
     * element that cannot be read is skipped.
     */
    public void setLocationArray(JSONArray jsonArray) {
        ArrayList newLocationArr = new ArrayList();


        if (jsonArray!=null) {
            for (int i=0;i<jsonArray.length();i++){
                try {
                    newLocationArr.add(jsonArray.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        locationArray = newLocationArr;
    }

    public ArrayList getLocationArray() {
        return locationArray;
    }
}
