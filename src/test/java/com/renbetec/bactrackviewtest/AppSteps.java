package com.renbetec.bactrackviewtest;

import android.widget.EditText;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.CreateAccountFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;
import com.renbetec.bactrackviewtest.models.UserManager;
import com.renbetec.bactrackviewtest.testsupport.AppTest;

import static org.robolectric.Shadows.shadowOf;

/** The user's steps through the real screens from the app's start, shared by the screen tests. */
abstract class AppSteps extends AppTest {
    protected MainActivity mActivity;

    protected void type(int id, String text) {
        EditText field = mActivity.findViewById(id);
        field.requestFocus();
        // Robolectric's getCurrentFocus answers only what the shadow was told.
        shadowOf(mActivity).setCurrentFocus(field);
        field.setText(text);
    }

    protected void tap(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    /** Invite code WELCOME1, then the new account "dana", up to the photo step. */
    protected PhotoUploadFragment newAccountToPhotoStep() throws Exception {
        mActivity = launch();
        type(R.id.invite_code_field, "WELCOME1");
        tap(R.id.invite_continue_button);
        waitUntil("create account screen", () -> visible(mActivity, CreateAccountFragment.class) != null);
        type(R.id.create_account_username_field, "dana");
        type(R.id.create_account_password_field, "danapass1");
        type(R.id.create_account_password2_field, "danapass1");
        tap(R.id.create_account_submit_button);
        waitUntil("photo step", () -> visible(mActivity, PhotoUploadFragment.class) != null);
        return visible(mActivity, PhotoUploadFragment.class);
    }

    /** Gives an invited user its account through the app's own call, without the screens. */
    protected void acceptInvite(String code, String username, String password, String email) throws Exception {
        Object[] box = new Object[1];
        UserManager.sharedUserManager(app).updateAccountWithUsername(username, password, email, code, "t", into(box));
        waitUntil("account", () -> box[0] != null);
    }

    /** The invite screen's login link, then the login screen, up to home. */
    protected void logIn(String username, String password) throws Exception {
        mActivity = launch();
        tap(R.id.invite_login_text_view);
        type(R.id.login_username_field, username);
        type(R.id.login_password_field, password);
        tap(R.id.login_login_button);
        waitUntil("home", () -> visible(mActivity, HomeScreenFragment.class) != null);
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
