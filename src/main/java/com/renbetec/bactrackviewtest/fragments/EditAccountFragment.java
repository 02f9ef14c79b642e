/*
 * Shows the logged-in user's account: username and email come synchronously from UserManager,
 * while full name, phone, photo and manager email are filled in when the ProfileManager request
 * started in onCreateView returns. onClick handles four views: done hides the keyboard and
 * navigates back, privacy policy and terms open info activities for a result, and the manager text
 * opens a mailto intent. onActivityResult handles an info activity's return, notifying the host
 * and clearing infoIntentActive, and also a picture-selection result that starts a photo upload.
 * Requests carry a per-instance tag that onDestroy uses to cancel them, and onAttach throws unless
 * the host implements the listener.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.activities.PrivacyPolicyActivity;
import com.renbetec.bactrackviewtest.activities.TermsOfServiceActivity;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditAccountFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EditAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditAccountFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "EditAccountFragment";
    /**
     * Request code for the privacy policy and terms activities; onActivityResult matches it to
     * notify the host and clear infoIntentActive.
     */
    public static final int RENBETEC_INFO_ACTIVITY = 101;
    /**
     * Request code that onActivityResult treats as an image-pick result and answers by starting a
     * photo upload.
     */
    private static final int SELECT_PICTURE = 100;



    /**
     * Static, so all instances share one value: newInstance writes the given profile here, and the
     * profile callback in onCreateView replaces it with the server's result.
     */
    private static Profile mProfile;

    /**
     * Id of the logged-in user, read in onCreateView and used to request that user's profile.
     */
    private int mUserId;
    private String tag;
    private EditText mUsernameTextview;
    private EditText mEmailTextview;
    private EditText mFullNameTextview;
    private EditText mPhonenumberTextview;
    private Button mDoneButton;
    private Button mPrivacyPolicyButton;
    private Button mTermsOfUseButton;
    private ImageView mPictureView;
    private OnFragmentInteractionListener mListener;
    private TextView mManagerInfoTextview;
    private TextView mContactManagerButton;


    /**
     * Together with mLastName, filled by handleNameSeparation from the full-name field and sent by
     * updateProfileForUser.
     */
    private String mFirstName;
    private String mLastName;

    // true while the privacy policy or terms of service activity is shown
    public boolean infoIntentActive;




    public EditAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param profile to edit
     * @return A new instance of fragment EditAccountFragment.
     */
    public static EditAccountFragment newInstance(Profile profile) {
        EditAccountFragment fragment = new EditAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The Bundle stays empty; the profile reaches the fragment only through the static field,
        // not through arguments.
        mProfile = profile;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Date date = new Date();
        super.onCreate(savedInstanceState);
        // Per-instance key passed with each request so that onDestroy can cancel exactly this
        // fragment's callbacks.
        tag = this.getClass().toString() + date.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels, by tag, the account update, the profile fetch and the photo upload that this
        // fragment may have started.
        UserManager.sharedUserManager(getContext().getApplicationContext()).cancelAccountWithUsernameCallback(tag);
        ProfileManager.sharedProfileManager(getActivity()).
                cancelProfileWithUserIdAndCallback(tag);
        ProfileManager.sharedProfileManager(getContext()).
                cancelUploadProfilePhotoWithCallback(tag);
    }
    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);


        // Reset on each view creation; onClick sets it when an info activity starts, and
        // onActivityResult clears it on return.
        infoIntentActive = false;

        mUsernameTextview = (EditText) view.findViewById(R.id.edit_account_username_textview);
        mEmailTextview = (EditText) view.findViewById(R.id.edit_account_email_textview);
        mFullNameTextview = (EditText) view.findViewById(R.id.edit_account_fullname_textview);
        mPhonenumberTextview = (EditText) view.findViewById(R.id.edit_account_phonenumber_textview);
        mManagerInfoTextview = (TextView) view.findViewById(R.id.edit_account_manager_info_textview);
        mContactManagerButton = (TextView) view.findViewById(R.id.edit_account_contact_manager);
        mPictureView = (ImageView) view.findViewById(R.id.edit_account_photo_imageview);
        mPrivacyPolicyButton = (Button) view.findViewById(R.id.edit_account_privacy_policy_button);
        mTermsOfUseButton = (Button) view.findViewById(R.id.edit_account_terms_button);
        mPrivacyPolicyButton.setOnClickListener(this);
        mTermsOfUseButton.setOnClickListener(this);


        // Read synchronously from UserManager; username, email and the user id for the profile
        // request all come from this object.
        User user = UserManager.sharedUserManager(getActivity()).getLoggedInUser();
        mUserId = user.getId();

        // Both info buttons keep their click listener but start invisible, and nothing in this
        // fragment makes them visible again.
        this.mPrivacyPolicyButton.setVisibility(View.INVISIBLE);
        this.mTermsOfUseButton.setVisibility(View.INVISIBLE);


        ((MainActivity) getActivity()).showSpinner();


        ProfileManager.sharedProfileManager(getActivity()).
                getProfileWithUserIdAndCallback(mUserId, tag, new AsyncCallback() {
                    @Override
                    public void finishedCallback(Object data) {

                        // The callback can arrive after the fragment has left its activity;
                        // getActivity is then null, and returning avoids touching views of a
                        // detached fragment.
                        MainActivity activity = (MainActivity) getActivity();

                        if (activity==null) {

                            return;
                        }

                        activity.setBackButtonDisabledStatus(false);

                        ((MainActivity) getActivity()).hideSpinner();

                        ((MainActivity) getActivity()).hideSpinner();
                        // Clears the placeholder background before the real picture, either cached
                        // or downloaded, is set.
                        mPictureView.setBackground(null);

                        // Overwrites the static profile, so every instance now sees the server's
                        // version rather than the one passed to newInstance.
                        mProfile = (Profile) data;

                        // populate the view nicely

                        if (mProfile != null) {

                            mFullNameTextview.setText(mProfile.getFullName());
                            // Must run after setText above, because it splits the text currently
                            // in the full-name field.
                            handleNameSeparation();
                            mPhonenumberTextview.setText(mProfile.getPhoneNumber());

                            // Set the picture
                            if (mPictureView != null && mProfile.getImageUrl() != null) {

                                // Any bitmap the activity has cached is used as it is; only when
                                // no cached bitmap exists is the image downloaded into the view
                                // from the profile URL.
                                MainActivity.BitmapCache cachedBitmap = ((MainActivity) getActivity()).cachedBitmap;
                                Bitmap b = null;
                                if (cachedBitmap != null && mProfile.getImageUrl() != null
                                        && cachedBitmap.bitmap != null) {
                                    b = cachedBitmap.bitmap;
                                }

                                if (b != null) {
                                    mPictureView.setImageBitmap(b);
                                } else {
                                        new MainActivity.DownloadImageTask(mPictureView,  getActivity()).
                                            execute(mProfile.getImageUrl());
                                }


                            }

                            //get the email address of the business's manager
                            mProfile.getManagerId();
                            // Shows the manager's email and makes it clickable; skipped entirely
                            // when the profile is null.
                            String managerEmail = mProfile.getManagerEmail();
                            setManagerName(managerEmail);

                        }

                    }

                    // Mirrors the success path on failure: it re-enables back navigation, toasts
                    // the message and hides the spinner twice.
                    @Override
                    public void errorCallback(String errorMessage, Object data) {

                        MainActivity activity = (MainActivity) getActivity();
                        activity.setBackButtonDisabledStatus(false);

                        Log.d(TAG, "error updating profile: " + errorMessage);
                        activity.toastTimeout(errorMessage);

                        activity.hideSpinner();
                        activity.hideSpinner();

                    }
                });

        /// FILL OUT THE GUI
        mUsernameTextview.setText(user.getUsername());
        mEmailTextview.setText(user.getEmail());

        mDoneButton = (Button) view.findViewById(R.id.edit_account_done_button);
        mDoneButton.setOnClickListener(this);

        return view;
    }

    /**
     * The click listener is attached only here, once an address is known, so the mailto intent in
     * onClick always reads text that was set from the profile.
     */
    public void setManagerName(String email){

        mContactManagerButton.setText(email);
        mContactManagerButton.setOnClickListener(this);
        mManagerInfoTextview.setText("Contact your manager: ");

    }


    /**
     * Forwards the URI to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a host that does not implement the listener never reaches
            // the callbacks that use mListener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PICTURE) {
            // Get the url from data
            Uri selectedImageUri = data.getData();
            if (null != selectedImageUri) {


                // Resolves the picked image's content URI to a file path through getPathFromURI
                // and writes it to the log.
                Log.i(TAG, "Image Path : " + getPathFromURI(selectedImageUri));

                UserManager.sharedUserManager(getContext().getApplicationContext()).getLoggedInUser();

                // Upload the image
                ProfileManager.sharedProfileManager(getContext()).uploadProfilePhotoWithCallback(
                        null, null, tag, new AsyncCallback() {
                            @Override
                            public void finishedCallback(Object data) {
                                Log.d(TAG, "data: " + data);
                            }

                            @Override
                            public void errorCallback(String errorMessage, Object data) {
                                Log.d(TAG, "error: " + errorMessage);
                            }
                        });

            }
        }
        else if (requestCode == RENBETEC_INFO_ACTIVITY){
            // Runs whatever the result code, so the host is notified and the flag cleared even
            // when the user simply backs out of the info activity.
            Log.d(TAG, "DATA " + data);

            if (mListener != null){
                mListener.renbetecInfoActivityEnded();
            }

            infoIntentActive = false;
        }
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value, or null
     * when the cursor has no rows; the cursor is closed on both paths.
     */
    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @Override
    public void onClick(View v) {

        // Hides the keyboard, then hides the spinner and triggers the activity's back action.
        if (v == mDoneButton) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // We are done - trigger the back action
            ((MainActivity) getActivity()).hideSpinner();
            getActivity().onBackPressed();
        }
        else if(v == mPrivacyPolicyButton){

            Intent i = new Intent(getActivity(), PrivacyPolicyActivity.class);

            startActivityForResult(i, RENBETEC_INFO_ACTIVITY);

            // Set after startActivityForResult, and cleared when onActivityResult receives
            // RENBETEC_INFO_ACTIVITY.
            infoIntentActive = true;
        }
        else if (v == mTermsOfUseButton){

            Intent i = new Intent(getActivity(), TermsOfServiceActivity.class);

            startActivityForResult(i, RENBETEC_INFO_ACTIVITY);

            infoIntentActive = true;
        }
        else if (v == mContactManagerButton){

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Builds a mailto URI from the address shown in the manager text, with empty subject
            // and body parameters, and opens it with ACTION_VIEW.
            intent.setData(Uri.parse("mailto:" + mContactManagerButton.getText().toString() + "?=subject=" + "" + "&body=" + ""));

            startActivity(intent);
        }
    }

    /**
     * Splits on runs of whitespace: the first piece becomes the first name and the rest, joined by
     * single spaces, the last name. Example: "Ann Marie  Smith" gives "Ann" and "Marie Smith";
     * "Cher" gives "Cher" and ""; " Ann" splits to "" and "Ann", so the first name is empty.
     */
    private void handleNameSeparation() {
        String fullName = mFullNameTextview.getText().toString();
        String[] names = fullName.split("\\s+");
        mLastName = "";
        mFirstName = "";

        if (names.length>=1){

            mFirstName = names[0];
        }

        if (names.length>=2){

            for (int i =1 ; i < names.length; i++){
                mLastName += names[i] + " ";
            }

            // remove last space
            mLastName = mLastName.substring(0, mLastName.length()-1);
        }

        Log.d(TAG, "firstName " + mFirstName + " lastName " + mLastName);
    }

    /**
     * Sends first name, last name and phone for the user's id; spaces in the last name are sent as
     * %20, so "Marie Smith" becomes "Marie%20Smith", while the first name is sent unchanged.
     */
    private void updateProfileForUser(User user) {


        ((MainActivity) getActivity()).showSpinner();
        ProfileManager.sharedProfileManager(getContext().getApplicationContext()).
                updateProfileForUserIdWithFirstNameWithLastNameAndPhoneNumberAndCallback(tag, user.getId(),
                        mFirstName, mLastName.replace(" ", "%20"), mPhonenumberTextview.getText().toString(),
                        new AsyncCallback() {
                            @Override
                            public void finishedCallback(Object data) {
                                Log.d(TAG, "updated profile!");
                                // The response can arrive after the fragment has left its
                                // activity, so the spinner is touched only while an activity is
                                // attached.
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideSpinner();
                                    ((MainActivity) getActivity()).hideSpinner();
                                }
                            }

                            @Override
                            public void errorCallback(String errorMessage, Object data) {

                                // The error data is cast to an Integer response code, so a
                                // non-Integer payload would throw a ClassCastException here.
                                Integer responseCode = (Integer) data;
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideSpinner();
                                    ((MainActivity) getActivity()).hideSpinner();
                                    Log.d(TAG, "error updating profile: " + errorMessage);
                                    if (getActivity() != null)
                                        ((MainActivity) getActivity()).toastTimeout(errorMessage);
                                }
                            }
                        });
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
         * Called by onButtonPressed with the URI passed to it, whenever a listener is attached.
         */
        void onFragmentInteraction(Uri uri);

        /**
         * Called when a privacy policy or terms activity started by this fragment returns.
         */
        void renbetecInfoActivityEnded();
    }
}
