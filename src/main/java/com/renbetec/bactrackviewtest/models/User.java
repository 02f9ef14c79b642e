package com.renbetec.bactrackviewtest.models;

/**
 * A backend user: id, username and email, plus the invite code it was looked up with (set only
 * during account creation).
 */
public class User {
    private int mId;
    private String mUsername;
    private String mEmail;
    private String mInviteCode;

    public User(int id, String username, String email) {
        mId = id;
        mUsername = username;
        mEmail = email;
    }

    public int getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }
}
