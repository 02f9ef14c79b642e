/*
 * Holds one user's profile in fields set at construction and read through getters, and builds a
 * profile from the server's JSON. profileFromJsonObject reads the first entry of target_requests
 * for the next test times, turns JSON nulls that come back as the text "null" into Java null, and
 * passes everything to the constructor, which turns the time zone id into a TimeZone. A nested
 * check on the manager id throws NoManagerException, which the parser catches and only prints. Any
 * JSONException or ParseException makes the parser return null instead of a profile.
 */
package com.renbetec.bactrackviewtest.models;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates all the data for a user profile.
 */
public class Profile {
    int mProfileId;
    String mFirstName;
    String mLastName;
    String mPhoneNumber;

    double mBacGoal;
    int mManagerProfileId;
    String mManagerEmail;

    Date mNextTestDate;
    Date mNextTestStartDate;
    Date mNextTestEndDate;
    TimeZone mTimeZone;

    String mProfileImageURL;
    String mProfileImageDiskURL;
    String mProfileImagePutURL;

    Bitmap profileImage;

    /**
     * Creates a profile from its individual values.
     * @param profileId
     * @param firstName
     * @param lastName
     * @param phoneNumber
     * @param bacGoal
     * @param managerProfileId
     * @param managerEmail
     * @param nextTestDate
     * @param nextTestStartDate
     * @param nextTestEndDate
     * @param timeZoneString
     * @param profileImageURL
     * @param profileImagePath
     * @param imagePutUrl
     */
    public Profile(int profileId, String firstName, String lastName, String phoneNumber, double bacGoal, int managerProfileId, String managerEmail, Date nextTestDate, Date nextTestStartDate, Date nextTestEndDate, String timeZoneString, String profileImageURL, String profileImagePath, String imagePutUrl) {
        mProfileId = profileId;
        mFirstName = firstName;
        mLastName = lastName;
        mPhoneNumber = phoneNumber;
        mBacGoal = bacGoal;
        mManagerProfileId = managerProfileId;
        mManagerEmail = managerEmail;
        mNextTestDate = nextTestDate;
        mNextTestStartDate = nextTestStartDate;
        mNextTestEndDate = nextTestEndDate;

        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a bad id yields GMT
        // rather than null; only a null id gives a null zone.
        if (timeZoneString != null) {
            mTimeZone = TimeZone.getTimeZone(timeZoneString);
        } else {
            mTimeZone = null;
        }

        mProfileImageURL = profileImageURL;
        mProfileImageDiskURL = profileImagePath;
        mProfileImagePutURL = imagePutUrl;
    }

    public int getId() {
        return mProfileId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFullName() {
        // Both names must be set, and they are joined by one space; if either is null the result
        // is null rather than a partial name.
        if (mFirstName != null && mLastName != null) {
            return mFirstName + " " + mLastName;
        }
        return null;
    }

    public String getImageDiskUrl() {
        return mProfileImageDiskURL;
    }

    public String getImageUrl() {
        return mProfileImageURL;
    }

    public String getImagePutUrl() {
        return mProfileImagePutURL;
    }

    public Date getNextTestStartDate() {
        // Returns the time parsed from start_time; the UTC creation time is kept separately and is
        // returned by getNextTestRandomStartDate.
        return mNextTestDate;
    }

    public Date getNextTestRandomStartDate() {
        return mNextTestStartDate;
    }

    public Date getNextTestEndDate() {
        return mNextTestEndDate;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public double getBACGoal() {
        return mBacGoal;
    }

    public double getManagerId() {
        // The int id is widened to double, so id 7 returns 7.0.
        return mManagerProfileId;
    }

    public String getManagerEmail() {
        return mManagerEmail;
    }

    static HashMap<String, Object> dictionaryFromProfile(Profile profile) {
        return  null;
    }

    static class NoManagerException extends  Exception{
        public NoManagerException(){}
        /**
         * Only the String constructor stores the message; after the no-arg or cause constructor,
         * getMessage and toString return null.
         */
        private String message = null;
        public NoManagerException(String message){
            super(message);
            this.message = message;
        }
        public NoManagerException(Throwable cause){
            super(cause);
        }
        @Override
        public String toString(){
            return message;
        }
        @Override
        public String getMessage(){
            return message;
        }
    }

    //Builds a profile object from the server's JSON; returns null if parsing fails
    static Profile profileFromJsonObject(JSONObject jsonObject) {

        try {
            Date nextTestDate = null;
            Date nextTestStartDate = null;
            Date nextTestEndDate = null;

            // Parses a bare time of day, so the resulting Date falls on the epoch day in the
            // device's default time zone.
            SimpleDateFormat mFormatter = new SimpleDateFormat("HH:mm:ss");

            // A missing target_requests array throws JSONException, and the method returns null;
            // an empty array leaves all three test dates null.
            JSONArray targetRequests = jsonObject.getJSONArray("target_requests");
            if(targetRequests.length() > 0) {
                // Only the first request is read. An end_time other than the text "null" means
                // start_time and end_time are both times of day; otherwise start_time holds a full
                // timestamp.
                if(!targetRequests.getJSONObject(0).getString("end_time").equals("null")) {
                    nextTestDate = mFormatter.parse(targetRequests.getJSONObject(0).getString("start_time"));
                    nextTestEndDate = mFormatter.parse(targetRequests.getJSONObject(0).getString("end_time"));

                    //Create datetime format for the initial Start DateTime Request
                    String initialStartDateTime = targetRequests.getJSONObject(0).getString("datetime_created");
                    // Drops the last character so the rest fits the 19-character UTC pattern, e.g.
                    // a 20-character value keeps its first 19; an empty value throws
                    // StringIndexOutOfBoundsException, which is not caught here.
                    String startTime = initialStartDateTime.substring(0, initialStartDateTime.length()-1);
                    SimpleDateFormat initialStartDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    initialStartDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    nextTestStartDate = initialStartDateFormatter.parse(startTime);
                } else {
                    //Create datetime format for the initial Start DateTime Request
                    String initialStartDateTime = targetRequests.getJSONObject(0).getString("start_time");
                    String startTime = initialStartDateTime.substring(0, initialStartDateTime.length()-1);
                    SimpleDateFormat initialStartDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    initialStartDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // In this branch no end time or creation time is read, so nextTestStartDate
                    // and nextTestEndDate stay null.
                    nextTestDate = initialStartDateFormatter.parse(startTime);
                }
            }
            // getInt throws JSONException for a missing or JSON-null manager, so such a profile
            // parses to null.
            int managerID = jsonObject.getInt("manager");
            String managerEmail = jsonObject.getString("manager_email");
            // A JSON null comes back from getString as the text "null", so it is mapped to Java
            // null here and for the names, phone number and put URL below.
            if (managerEmail != null && managerEmail.compareTo("null") == 0) {
                managerEmail = null;
            }

            // Only logs when a manager is assigned; parsing continues either way
            try {
                MyOwnException.checkManagerId(managerID);
            }
            catch(NoManagerException noManagerException) {
                System.out.println("Inside catch block: "+ noManagerException.getMessage());
            }

            String fName = jsonObject.getString("first_name");
            if (fName != null && fName.compareTo("null") == 0) {
                fName = null;
            }
            String lName = jsonObject.getString("last_name");
            if (lName != null && lName .compareTo("null") == 0) {
                lName = null;
            }
            String phoneNumber = jsonObject.getString("phone_number");
            if (phoneNumber != null && phoneNumber.compareTo("null") == 0) {
                phoneNumber = null;
            }
            String imagePutUrl = jsonObject.getString("image_put_url");
            if (imagePutUrl != null && imagePutUrl.compareTo("null") == 0) {
                imagePutUrl = null;
            }

            // The disk path always starts null, and image_url is passed through without the "null"
            // check. The timezone is tested against JSONObject.NULL so that a null zone arrives as
            // null. id and bac_goal must be numeric, or getInt and getDouble throw.
            return new Profile(
                    jsonObject.getInt("id"),
                    fName,
                    lName,
                    phoneNumber,
                    jsonObject.getDouble("bac_goal"),
                    managerID,
                    managerEmail,
                    nextTestDate, nextTestStartDate, nextTestEndDate,
                    jsonObject.get("timezone") == JSONObject.NULL ? null : jsonObject.getString("timezone"),
                    jsonObject.getString("image_url"),
                    null,imagePutUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }



    static List<Profile> profilesFromJsonObject(JSONObject jsonObject) {
        return null;
    }

    public static class MyOwnException {
        static void checkManagerId(int managerProfileId)throws NoManagerException {
            if (managerProfileId != 0) {
                // Throws for every nonzero id, so only an id of 0 passes without an exception.
                throw (new NoManagerException("String val is null"));
            }
        }
    }
}
