/*
 * Runs an invite-code entry screen. onCreateView inflates the layout, routes the continue button
 * and two text links to onClick, picks the instruction text by app name and tints part of the
 * learn-more text. Pressing continue sends the typed code to the shared UserManager under this
 * instance's tag. On success the returned User receives the code and goes to the host activity
 * through OnFragmentInteractionListener; on failure the keyboard is hidden and the error text is
 * shown. onAttach sets the listener only if the host implements it, and onDetach clears it and
 * cancels the pending account request for the tag.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;

import java.util.Date;

/**
 * Shows a view where the user enters an invite code.
 */
public class InviteCodeFragment extends Fragment implements View.OnClickListener{

    /**
     * The host activity when it implements the interface below; set in onAttach and set back to
     * null in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private Button mContinueButton = null;
    private EditText mInviteCodeField = null;
    private TextView mErrorTextView = null;
    private TextView mLearnMoreTextView;
    private TextView mLoginTextView;
    private TextView mInstructionsTextView;

    private String tag;

    public InviteCodeFragment() {
        // Required empty public constructor
    }
    /*
     * Create a new instance of this fragment
     */

    public static InviteCodeFragment newInstance() {
        InviteCodeFragment fragment = new InviteCodeFragment();
        Bundle args = new Bundle();
        // The arguments bundle stays empty, so getArguments returns a non-null bundle that holds
        // no keys.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Date date = new Date();
        // Class name plus creation time gives each instance its own tag, which is passed with
        // every UserManager request made from this screen and cancels them in onDetach.
        tag = getClass().toString() + date.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_invite_code, container, false);

        mContinueButton = (Button) view.findViewById(R.id.invite_continue_button);
        mContinueButton.setOnClickListener(this);

        mInviteCodeField = (EditText) view.findViewById(R.id.invite_code_field);

        mErrorTextView = (TextView) view.findViewById(R.id.invite_error_text_view);
        mLearnMoreTextView = (TextView) view.findViewById(R.id.invite_learn_more_text_view);
        mLoginTextView = (TextView) view.findViewById(R.id.invite_login_text_view);
        mInstructionsTextView = (TextView) view.findViewById(R.id.textView8);

        // The instruction text follows the app_name string resource, so one layout serves builds
        // whose name contains the checked phrase and all other builds.
        if(getString(R.string.app_name).contains("Track Group")) {
            mInstructionsTextView.setText(R.string.invite_instructions_trackgroup);
        }
        else {
            mInstructionsTextView.setText(R.string.invite_instructions_bactrackview);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(R.string.learn_more_about_view));

        // Colour the last 22 characters of the "learn more" text
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.BACSky));
        // The span runs from length minus 22 to the end, so a 40-character string is tinted from
        // index 18 to 40. The string must be at least 22 characters long, because a negative start
        // makes setSpan throw.
        ssb.setSpan(fcs, ssb.length() - 22, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLearnMoreTextView.setText(ssb);
        // The button and both links share this fragment as their click listener, and onClick tells
        // them apart by reference.
        mLearnMoreTextView.setOnClickListener(this);

        mLoginTextView.setOnClickListener(this);


        // Asks the window to show the soft keyboard when the user arrives at this screen, so the
        // code field can be typed into.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancels, by this instance's tag, any invite-code lookup still pending, so its callbacks
        // do not reach a detached fragment.
        UserManager.sharedUserManager(getContext().getApplicationContext()).cancelAccountWithUsernameCallback(tag);
    }

    @Override
    public void onClick(View v) {

        // Every click clears the previous error before it is dispatched.
        mErrorTextView.setText("");


        if(v == mContinueButton){
            // Read once here and captured by the anonymous callback, so later edits to the field
            // do not change what gets attached to the user.
            final String inviteCode = mInviteCodeField.getText().toString();
            UserManager.sharedUserManager(getContext().getApplicationContext()).getUserForInviteCodeWithCallback(inviteCode, tag, new AsyncCallback() {
                @Override
                public void finishedCallback(Object object) {

                    // The success payload is cast to User; a payload of any other type throws
                    // ClassCastException here.
                    User user = (User)object;
                    // The code that the backend checked, as it was at click time.
                    user.setInviteCode(inviteCode);
                    // Clear text fields in case user logs out
                    mInviteCodeField.setText("");
                    mListener.inviteCodeEnteredForUser(user);
                }

                @Override
                public void errorCallback(String error, Object object) {



                    // On failure the keyboard is hidden first, using the continue button's window
                    // token, and then the message is shown.
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(mContinueButton.getWindowToken(), 0);

                    mErrorTextView.setText(error);
                }
            });
        }
        else if(v == mLoginTextView){
            mListener.loginPressed();
            // Clear text field in case user hits cancel
            mInviteCodeField.setText("");
        }
        else if(v == mLearnMoreTextView) {
            mListener.learnMorePressed();
        }
    }


    /**
     * Callbacks the host implements for this screen: the User for an accepted code, and presses of
     * the login and learn-more links.
     */
    public interface OnFragmentInteractionListener {
        public void inviteCodeEnteredForUser(User user);
        public void loginPressed();
        public void learnMorePressed();

    }
}
