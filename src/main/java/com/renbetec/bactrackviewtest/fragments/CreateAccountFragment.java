/*
 * Collects a username and a matching pair of passwords for a user whose id, username, email and
 * invite code arrive as fragment arguments. On submit it chains three asynchronous requests:
 * update the account, log in with the new credentials, then fetch the profile for the user id.
 * Each request carries a per-instance tag built in onCreate, and onDestroy cancels the
 * account-update and login requests by that tag. One shared TextWatcher re-evaluates the submit
 * button and resets the password label on every edit. The host is cast to MainActivity for spinner
 * and toasts, and receives the outcome through the listener interface.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreateAccountFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CreateAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CreateAccountFragment extends Fragment implements View.OnClickListener{

    // the fragment initialization parameters
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_INVITE_CODE = "invite_code";
    private static final String TAG = "CreateAccountFragment";
    /**
     * Per-instance key passed with every UserManager and ProfileManager request so that onDestroy
     * can cancel this fragment's pending callbacks; built in onCreate from the class name plus the
     * current time.
     */
    private String tag;
    private User mUser;
    private Profile mProfile;
    /**
     * Holds the password label's original colors, read in onCreateView before anything recolors
     * it, so the watcher can undo the red set by onClick on a password mismatch.
     */
    private ColorStateList mDefaultTextColors;

    /**
     * Set in onAttach only when the host implements the interface; it stays null otherwise and is
     * cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    // views
    private Button mSubmitButton = null;
    private EditText mUsernameField = null;
    private EditText mEmailField = null;
    private EditText mPasswordField = null;
    private EditText mPassword2Field = null;
    private EditText mFirstNameField = null;
    private EditText mLastNameField = null;
    private EditText mPhoneNumberField = null;
    private String CREATE_ACCOUNT_FRAGMENT = "CreateAccountFragment";
    private String ACCOUNT_USERNAME = "account_username";
    private String ACCOUNT_PASSWORD = "account_password";
    /**
     * Label of the second password field; it also shows the mismatch message from onClick until
     * the next edit restores it.
     */
    private TextView mPasswordLabel = null;
    private TextView mPhoneNumberLabel = null;


    public CreateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user used to create this form
     * @return A new instance of fragment CreateAccountFragment.
     */
    public static CreateAccountFragment newInstance(User user) {
        // Only id, username, email and invite code go into the arguments Bundle, which Android
        // keeps across fragment recreation; onCreate rebuilds a User from exactly these four
        // values.
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, user.getId());
        args.putString(ARG_USERNAME, user.getUsername());
        args.putString(ARG_EMAIL, user.getEmail());
        args.putString(ARG_INVITE_CODE, user.getInviteCode());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Rebuilds the User from the arguments, so any User data not put in the Bundle by
            // newInstance is absent here.
            mUser = new User(getArguments().getInt(ARG_USER_ID),
                    getArguments().getString(ARG_USERNAME),
                    getArguments().getString(ARG_EMAIL) );
            mUser.setInviteCode(getArguments().getString(ARG_INVITE_CODE));

        }

        Date date = new Date();
        // Gives a string such as the class description followed by Date.toString(); the same tag
        // is used for all three chained requests and their cancellation.
        tag = this.getClass().toString() + date.toString();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A single watcher instance is attached to username, both passwords, first name, last name
        // and phone, so editing any of them runs the same checks.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every character change, so the button state always reflects the current
                // lengths of the username and password fields.
                disableSubmitButtonIfNecessary();
                // Restores the normal label text and color, clearing a PASSWORDS MUST MATCH
                // message as soon as the user edits any watched field.
                mPasswordLabel.setText(R.string.create_account_password2_label);
                mPasswordLabel.setTextColor(mDefaultTextColors);

                if (mPhoneNumberLabel != null) {
                    mPhoneNumberLabel.setText("REQUIRED");
                    mPhoneNumberLabel.setTextColor(mDefaultTextColors);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };



        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);
        mUsernameField = (EditText) view.findViewById(R.id.create_account_username_field);
        // The username field starts empty even though the arguments carry a username; the user
        // must type one before submit is enabled.
        mUsernameField.setText("");
        mUsernameField.addTextChangedListener(watcher);

        mEmailField = (EditText) view.findViewById(R.id.create_account_email_field);
        mEmailField.setText(mUser.getEmail());
        // A null KeyListener stops keyboard input, so the email from the arguments is shown but
        // cannot be typed over; this field has no watcher.
        mEmailField.setKeyListener(null);

        mPasswordField = (EditText) view.findViewById(R.id.create_account_password_field);
        mPasswordField.addTextChangedListener(watcher);

        mPassword2Field = (EditText) view.findViewById(R.id.create_account_password2_field);
        mPassword2Field.addTextChangedListener(watcher);

        mPasswordLabel = (TextView) view.findViewById(R.id.create_account_password2_label);
        // Must be read here, before onClick can turn the label red, or the watcher would restore
        // the wrong colors.
        mDefaultTextColors = mPasswordLabel.getTextColors();

        mFirstNameField = (EditText) view.findViewById(R.id.create_account_first_name_field);
        mFirstNameField.addTextChangedListener(watcher);

        mLastNameField = (EditText) view.findViewById(R.id.create_account_last_name_field);
        mLastNameField.addTextChangedListener(watcher);

        mPhoneNumberField = (EditText) view.findViewById(R.id.create_account_phone_number_field);
        mPhoneNumberField.addTextChangedListener(watcher);

        mSubmitButton = (Button) view.findViewById(R.id.create_account_submit_button);
        mSubmitButton.setOnClickListener(this);
        // Sets the initial state: with every field found and the username empty, the button starts
        // disabled.
        disableSubmitButtonIfNecessary();

        // Hides a keyboard left open by the previous screen; getCurrentFocus can be null, and the
        // resulting exception is caught and only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {
            Log.d(TAG, "Do not need to do anything");
        }



        return view;

    }

    /**
     * Only the username and both password fields decide the state. Example: username "a",
     * passwords "x" and "" gives a zero length, so the button is disabled; names and phone do not
     * matter.
     */
    private void disableSubmitButtonIfNecessary() {
        // enabled while any field is missing, otherwise only when username and both passwords are filled in
        boolean enabled = (mUsernameField == null || mEmailField == null || mPasswordField == null
                || mPassword2Field == null || mFirstNameField == null
                || mLastNameField == null || mPhoneNumberField == null
                || (mUsernameField.length() != 0 && mPasswordField.length() != 0 && mPassword2Field.length() != 0));
        mSubmitButton.setEnabled(enabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserManager.sharedUserManager(getContext().getApplicationContext()).
                cancelAccountWithUsernameCallback(tag);
                UserManager.sharedUserManager(getContext().getApplicationContext()).
                        cancelLoginWithUsernameandPasswordWithCallback(tag);
    }

    @Override
    public void onClick(View v) {
        // Compared by reference; the submit button is the only view that registers this fragment
        // as its click listener.
        if (v == mSubmitButton) {

            String password = mPasswordField.getText().toString();
            String password2 = mPassword2Field.getText().toString();

            // Check passwords match
            if (!password.equals(password2)) {
                // Comparison is exact and case-sensitive; this path returns before any request is
                // sent and never shows the spinner.
                mPasswordLabel.setText("PASSWORDS MUST MATCH");
                mPasswordLabel.setTextColor(getResources().getColor(R.color.BACRed));
                return;
            }
            // Only starts the asynchronous chain and returns at once, so the keyboard is hidden
            // while the requests are still running.
            updateUserAndLogIn();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // With nothing focused there is no keyboard to hide.
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    }

    /**
     * Each step starts only from the previous step's success callback: update account, then log
     * in, then fetch profile. A failure in either of the first two steps toasts the message and
     * hides the spinner, and the chain stops there.
     */
    private void updateUserAndLogIn() {

        ((MainActivity) getActivity()).showSpinner();

        // FIRST - Update the account
        final UserManager um = UserManager.sharedUserManager(getContext().getApplicationContext());
        // The second password is sent; after the match check in onClick it equals the first. The
        // invite code comes from the arguments, not from a field.
        um.updateAccountWithUsername(mUsernameField.getText().toString(),
                mPassword2Field.getText().toString(), mEmailField.getText().toString(),
                mUser.getInviteCode(), tag,
                new AsyncCallback() {
                    @Override
                    public void finishedCallback(Object data) {

                        // Second - Log In
                        um.loginWithUsernameAndPasswordWithCallback(mUsernameField.getText().toString(),
                                mPassword2Field.getText().toString(), tag, new AsyncCallback() {
                                    @Override
                                    public void finishedCallback(Object data) {

                                        // Third - get profile
                                        ProfileManager.sharedProfileManager(getActivity()).
                                                getProfileWithUserIdAndCallback(mUser.getId(), tag, new AsyncCallback() {
                                            @Override
                                            public void finishedCallback(Object data) {
                                                // The fetched profile is kept in a field so that
                                                // photoCaptured can hand it to the host later; a
                                                // null result is handled just below.
                                                mProfile = (Profile) data;

                                                // TODO: What should we do when we get no profile??
                                                if (mProfile == null) {
                                                    ((MainActivity) getActivity()).toastTimeout("Unable to get profile from server. Please start over with a new invite code.");
                                                    ((MainActivity) getActivity()).hideSpinner();

                                                } else {
                                                    // With an image upload URL the spinner is hidden and
                                                    // the host is asked to take a photo, and the flow
                                                    // finishes later in photoCaptured. Without one the
                                                    // host is told the account is created at once, with
                                                    // the spinner still shown.
                                                    if (mProfile.getImagePutUrl() != null) {
                                                        // If we have an Image PUT URL, go take a profile pic
                                                        ((MainActivity) getActivity()).hideSpinner();
                                                        mListener.takeUserPhoto(mProfile);
                                                    } else {
                                                        // If we do not have an image put url, we are done I guess
                                                        mListener.accountCreatedForProfile(mProfile);
                                                    }
                                                }

                                                Log.d(TAG, "data " + data);



                                            }

                                            @Override
                                            public void errorCallback(String errorMessage, Object data) {
                                                ((MainActivity) getActivity()).toastTimeout(errorMessage);
                                            }
                                        });

                                    }

                                    @Override
                                    public void errorCallback(String errorMessage, Object data) {
                                        Log.d(TAG, "error in login user: " + errorMessage);
                                        ((MainActivity) getActivity()).toastTimeout(errorMessage);
                                        ((MainActivity) getActivity()).hideSpinner();
                                    }
                                });



                        Log.d(TAG, "finished update user");


                    }

                    @Override
                    public void errorCallback(String errorMessage, Object data) {
                        Log.d(TAG, "=== error in update user: " + errorMessage);
                        ((MainActivity) getActivity()).toastTimeout(errorMessage);
                        ((MainActivity) getActivity()).hideSpinner();
                    }
                });

    }

    /**
     * Completes the photo branch using the profile stored by the profile callback, so it is
     * meaningful only after takeUserPhoto has been called.
     */
    public void photoCaptured() {
        mListener.accountCreatedForProfile(mProfile);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Final step: the account exists, is logged in, and its profile has been fetched.
         */
        public void accountCreatedForProfile(Profile profile);
        /**
         * Asked only when the fetched profile has an image upload URL; the host is expected to
         * call photoCaptured afterwards.
         */
        public void takeUserPhoto(Profile profile);

    }
}
