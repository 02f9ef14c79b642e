/*
 * Runs the login screen. The login button reads the username and password, shows the MainActivity
 * spinner and asks the shared UserManager to log in. On success it chains a ProfileManager lookup
 * by the returned user's id, and only that profile reaches the host, through loggedInWithProfile.
 * Either failure hides the spinner and puts a message in the error view. Each request carries this
 * instance's tag, built in onCreate, and onDestroy cancels them by it. onAttach requires the host
 * to implement the listener, onDetach sets it to null, and onClick ignores clicks while it is
 * null.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * A fragment for the user login screen.
 */
public class LoginFragment extends Fragment implements View.OnClickListener{

    /**
     * Non-null from onAttach until onDetach, because onAttach throws for any host that does not
     * implement the interface.
     */
    private OnFragmentInteractionListener mListener;
    private Button mLoginButton = null;

    private TextView mForgotAccountInfoLink = null;

    private TextView mCancelLink = null;

    private EditText mUsernameField = null;
    private EditText mPasswordField = null;

    private TextView mErrorView = null;

    /**
     * Class name plus creation time. The login request and the chained profile request share it,
     * so onDestroy can cancel both by the same key.
     */
    private String tag;

    public LoginFragment() {
        // Required empty public constructor
    }

    /*
     * Creates a new instance of this fragment
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Date date = new Date();
        tag = getClass().toString() + date.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUsernameField = (EditText) view.findViewById(R.id.login_username_field);
        mPasswordField = (EditText) view.findViewById(R.id.login_password_field);


        mLoginButton = (Button) view.findViewById(R.id.login_login_button);
        mLoginButton.setOnClickListener(this);

        mForgotAccountInfoLink = (TextView) view.findViewById(R.id.login_forgot_account_link);
        mForgotAccountInfoLink.setOnClickListener(this);

        mCancelLink = (TextView) view.findViewById(R.id.login_cancel_link);
        mCancelLink.setOnClickListener(this);

        mErrorView = (TextView)view.findViewById(R.id.login_error_message);

        // Asks the window to show the soft keyboard when the user arrives at this screen, so the
        // username field can be typed into.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a host without these callbacks is found before any click is
            // handled.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the login, account and profile requests still pending under this instance's
        // tag once the fragment is destroyed.
        UserManager.sharedUserManager(getContext().getApplicationContext()).cancelLoginWithUsernameandPasswordWithCallback(tag);
        UserManager.sharedUserManager(getContext().getApplicationContext()).cancelAccountWithUsernameCallback(tag);
        ProfileManager.sharedProfileManager(getContext().getApplicationContext()).cancelProfileWithUserIdAndCallback(tag);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks after onDetach, when mListener is null, do nothing.
        if(mListener != null){
            if(mLoginButton == v){


                // Hide the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);



                // With no focused view there is no window token to hide the keyboard with, so the
                // click returns before the error is cleared or any request is sent.
                if(getActivity().getCurrentFocus() == null) {
                    return;
                }

                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);


                mErrorView.setText("");

                // Both fields are read as they are; empty strings go to UserManager unchanged.
                String username = mUsernameField.getText().toString();
                String password = mPasswordField.getText().toString();

                ((MainActivity)getActivity()).showSpinner();

                // The spinner shown just above stays up until one of the callbacks below hides it,
                // and those calls cast the host to MainActivity.
                UserManager.sharedUserManager(getContext().getApplicationContext()).loginWithUsernameAndPasswordWithCallback(username, password, tag,new AsyncCallback() {
                    @Override
                    public void finishedCallback(Object objUser) {
                        User user = (User)objUser;


                        // Nested so the profile lookup runs only after a successful login, using
                        // the returned user's id and the same tag.
                        ProfileManager.sharedProfileManager(getContext().getApplicationContext()).getProfileWithUserIdAndCallback(user.getId(), tag, new AsyncCallback() {
                            @Override
                            public void finishedCallback(Object objProfile) {

                                ((MainActivity)getActivity()).hideSpinner();


                                Profile profile = (Profile)objProfile;
                                mListener.loggedInWithProfile(profile);
                            }

                            @Override
                            public void errorCallback(String error, Object object) {
                                ((MainActivity)getActivity()).hideSpinner();

                                ((MainActivity)getActivity()).hideSpinner();
                                // A failed profile lookup shows this fixed message rather than the
                                // error string it received.
                                mErrorView.setText("View user does not exist. You need to create a RenbeTec View account.");
                            }
                        });

                    }

                    @Override
                    public void errorCallback(String error, Object object) {
                        ((MainActivity)getActivity()).hideSpinner();

                        ((MainActivity)getActivity()).hideSpinner();
                        // A failed login shows the error string that UserManager passed in.
                        mErrorView.setText(error);
                    }
                });

            }
            else if(mForgotAccountInfoLink == v){
                mListener.forgotAccountInfo();
            }
            else if(mCancelLink == v){
                mListener.cancelledLogin();
            }
        }
    }

    /**
     * Callbacks the host implements: the Profile after a full login, and presses of the cancel and
     * forgot-account links.
     */
    public interface OnFragmentInteractionListener {
        public void loggedInWithProfile(Profile profile);
        public void cancelledLogin();
        public void forgotAccountInfo();
    }
}
