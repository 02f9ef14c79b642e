/*
 * Shows the logged-in user's name, profile picture and next scheduled test time, with buttons to
 * start a test and to edit the profile. Profile data moves through the fragment's arguments
 * Bundle: updateProfile writes a Profile into it, refreshFromArguments copies the bundle into
 * fields, and updateView renders those fields into the view. onCreateView shows a placeholder,
 * then asks ProfileManager for the user's profile under a per-instance tag that onDestroy uses to
 * cancel the request; the answer comes back through updateProfile. The host must be MainActivity
 * and implement OnFragmentInteractionListener, which receives both button taps.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomeScreenFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys; dates are stored as epoch milliseconds, and a missing random-start or end key
     * means that date is null.
     */
    private static final String ARG_FULL_NAME = "full_name";
    private static final String ARG_PROFILE_IMAGE_DISK_URL = "profile_image_disk_url";
    private static final String ARG_NEXT_TEST_START_DATE = "next_test_start_date";
    private static final String ARG_NEXT_RANDOM_START_DATE = "next_test_random_start_date";
    private static final String ARG_NEXT_TEST_END_DATE = "next_test_end_date";
    private static final String TAG = "HomeScreenFragment";

    private String mFullName;
    private String mProfileImageUrl;
    private Date mNextTestStartDate;
    private Date mNextRandomStartDate;
    private Date mNextTestEndDate;
    /**
     * Class name plus creation time, built in onCreate; identifies this fragment's profile request
     * so onDestroy can cancel it.
     */
    private String tag;
    private TextView mNextTestTimeTextView = null;
    private TextView mNextTestTextView = null;

    private LinearLayout mTakeTestButton;
    private ImageButton mSendPushButtonForTesting;
    private ImageView mEditProfileButton;

    private OnFragmentInteractionListener mListener;

    /**
     * Arguments are attached before updateProfile because it writes into getArguments(); with no
     * view yet its updateView(null) does nothing, and onCreate later reads the bundle. A null
     * profile leaves the bundle empty.
     */
    public static HomeScreenFragment newInstance(Profile profile) {
        HomeScreenFragment fragment = new HomeScreenFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        fragment.updateProfile(profile);
        return fragment;
    }

    public HomeScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Date date = new Date();
        tag = getClass().toString() + date.toString();

        refreshFromArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_screen, container, false);

        mNextTestTimeTextView = (TextView) view.findViewById(R.id.next_test_time_text_view);
        mNextTestTextView = (TextView) view.findViewById(R.id.next_test_text_view);
        mEditProfileButton = (ImageView) view.findViewById(R.id.homescreen_image_button);
        // Once MainActivity records a finished download, the placeholder background is dropped
        // straight away in each new view.
        if (((MainActivity)getActivity()).isImageDownloaded()) {
            mEditProfileButton.setBackground(null);
        }

        mEditProfileButton.setOnClickListener(this);

        // Placeholder text until a profile has been rendered by updateView.
        mNextTestTimeTextView.setText(R.string.home_screen_updating);

        User loggedInUser = UserManager.sharedUserManager(getContext().getApplicationContext()).getLoggedInUser();

        ((ViewGroup)mNextTestTextView.getParent()).setVisibility(View.INVISIBLE);

        // The next-test label's container is hidden but keeps its space, and its height is fixed
        // at 250 pixels.
        ViewGroup viewGroup = ((ViewGroup)mNextTestTextView.getParent());
        viewGroup.getLayoutParams().height = 250;
        viewGroup.requestLayout();

        Log.d(TAG, "=== onCreateView in home screen fragment");
        // Renders whatever the arguments already hold before the fresh profile arrives.
        updateView(view);

        // With no logged-in user the fragment asks MainActivity to sign out and makes no profile
        // request.
        if (loggedInUser == null) {
            ((MainActivity) getActivity()).doSignOut();
        } else {

            // The result is cast to Profile and passed to updateProfile, which re-renders only if
            // the view still exists.
            ProfileManager.sharedProfileManager(getContext().getApplicationContext()).getProfileWithUserIdAndCallback(loggedInUser.getId(),
                    tag,
                    new AsyncCallback() {
                        public void finishedCallback(Object result) {
                            updateProfile((Profile) result);
                            Log.d(TAG, "finished updating profile");
                        }

                        // Errors are logged and shown as a toast through MainActivity.
                        public void errorCallback(String error, Object data) {
                            Log.d(TAG, "error updating profile: " + error);
                            ((MainActivity) getActivity()).toastTimeout(error);
                        }
                    });
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike GetPermissionsFragment, a host without the interface makes attach fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the request registered under this fragment's tag in onCreateView.
        ProfileManager.sharedProfileManager(getContext().getApplicationContext()).cancelProfileWithUserIdAndCallback(tag);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (view == mTakeTestButton) {
            if (mListener != null) {
                mListener.connectDeviceWorkflow();
            }
        } else if(view == mEditProfileButton) {
            mListener.editProfilePressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stay locked to portrait.
        if (getActivity() != null) {
            // Requests portrait on every resume, so returning from any other screen locks the
            // orientation again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The start date is always rebuilt, so an empty bundle gives getLong's default 0 and a 1970
     * date rather than null; updateView then finds it in the past and shows "No Test Scheduled".
     */
    private void refreshFromArguments() {
        if (getArguments() != null) {
            mFullName = getArguments().getString(ARG_FULL_NAME);
            mProfileImageUrl = getArguments().getString(ARG_PROFILE_IMAGE_DISK_URL);
            mNextTestStartDate = new Date(getArguments().getLong(ARG_NEXT_TEST_START_DATE));
            if (getArguments().containsKey(ARG_NEXT_RANDOM_START_DATE)) {
                mNextRandomStartDate = new Date(getArguments().getLong(ARG_NEXT_RANDOM_START_DATE));
            } else {
                mNextRandomStartDate = null;
            }
            if (getArguments().containsKey(ARG_NEXT_TEST_END_DATE)) {
                mNextTestEndDate = new Date(getArguments().getLong(ARG_NEXT_TEST_END_DATE));
            } else {
                mNextTestEndDate = null;
            }
        }
    }

    /**
     * Clearing first stops an older profile's keys from lingering: a new profile without an end
     * date removes the old end key, and mNextTestEndDate becomes null. The bundle must already
     * exist, as set in newInstance.
     */
    public void updateProfile(Profile profile) {
        if (profile != null) {
            Bundle args = getArguments();

            args.clear();
            args.putString(ARG_FULL_NAME, profile.getFullName());
            args.putString(ARG_PROFILE_IMAGE_DISK_URL, profile.getImageDiskUrl());

            Date nextTestDate = profile.getNextTestStartDate();
            if (nextTestDate != null) {
                args.putLong(ARG_NEXT_TEST_START_DATE, nextTestDate.getTime());
            }
            Date nextRandomStartDate = profile.getNextTestRandomStartDate();
            if (nextRandomStartDate != null) {
                args.putLong(ARG_NEXT_RANDOM_START_DATE, nextRandomStartDate.getTime());
            }
            Date nextEndDate = profile.getNextTestEndDate();
            if (nextEndDate != null) {
                args.putLong(ARG_NEXT_TEST_END_DATE, nextEndDate.getTime());
            }
            // A non-null image URL replaces the disk URL stored just above, so the download uses
            // the URL.
            if (profile.getImageUrl() != null) {
                args.putString(ARG_PROFILE_IMAGE_DISK_URL, profile.getImageUrl());
            }

            refreshFromArguments();
            updateView(getView());
        }
    }

    /**
     * Runs on every profile update: rebinds the buttons and, when an image URL is set, starts a
     * new image download each time.
     */
    public void updateView(View view) {
        if (view != null) {
            mTakeTestButton = (LinearLayout) view.findViewById(R.id.take_test_button);
            mTakeTestButton.setOnClickListener(this);

            mSendPushButtonForTesting = (ImageButton) view.findViewById(R.id.send_push_test_button);
            mSendPushButtonForTesting.setVisibility(View.INVISIBLE);

            if (mProfileImageUrl != null) {
                if (mEditProfileButton == null) {
                    mEditProfileButton = (ImageView) view.findViewById(R.id.homescreen_image_button);
                }

                // The download listener runs once the image is set.
                if (mEditProfileButton != null) {
                    (new MainActivity.DownloadImageTask(mEditProfileButton, getActivity(), new MainActivity.DownloadImageTask.DownloadListener() {
                        @Override
                        public void onSuccess() {
                            // Recording the download in MainActivity is what lets a later
                            // onCreateView drop the background at once.
                            mEditProfileButton.setBackground(null);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setImageDownloaded(true);
                            } else {
                                Log.e(TAG, "getActivity() is null");
                            }
                        }
                    })).execute(mProfileImageUrl);
                }
            }

            // Captured once so every past/future comparison below uses the same instant.
            Date currentDate = new Date();

            TextView textView = (TextView)view.findViewById(R.id.full_name_text_view);
            if (mFullName != null) {
                textView.setText(mFullName);
            } else {
                textView.setText("");
            }

            // Kept when the start date is in the past and no random window lies ahead.
            String nextTestTimeFormattedString = "No Test Scheduled";
            if (mNextTestStartDate != null) {
                // Gives times like "2:00 PM".
                SimpleDateFormat simpleDate = new SimpleDateFormat("h:mm a");
                String startTimeString = simpleDate.format(mNextTestStartDate);
                // Random window: needs an end date and a random start still ahead. Start 2:00 PM
                // and end 4:00 PM with a random start later today give "2:00 PM - 4:00 PM Today";
                // "Today" is judged by the random start, the times by start and end.
                if (mNextTestEndDate != null && mNextRandomStartDate.after(currentDate)) {
                    mNextTestTextView.setText(R.string.random_testing);
                    nextTestTimeFormattedString = startTimeString + " - " + simpleDate.format(mNextTestEndDate);
                    if (DateUtils.isToday(mNextRandomStartDate.getTime())) {
                        nextTestTimeFormattedString = nextTestTimeFormattedString + " Today";
                    }
                } else {
                    mNextTestTextView.setText(R.string.next_test);
                    // A past start date leaves "No Test Scheduled" while the label still reads
                    // "next test".
                    if (mNextTestStartDate.after(currentDate)) {
                        if (DateUtils.isToday(mNextTestStartDate.getTime())) {
                            nextTestTimeFormattedString = startTimeString + " Today";
                        } else {
                            nextTestTimeFormattedString = startTimeString;
                        }
                    }
                }

                // Builds the next local midnight: at Monday 10:00 this gives Tuesday 00:00, and
                // adding six days gives next Monday 00:00 as the one-week bound.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                Date tomorrow = calendar.getTime();

                calendar.add(Calendar.DAY_OF_MONTH, 6);
                Date oneWeekAwayDate = calendar.getTime();

                // A start strictly between those midnights gets the weekday, e.g. Thursday 9:00 AM
                // gives "9:00 AM, Thursday"; a start today or at exactly tomorrow's midnight gets
                // no day suffix.
                if (mNextTestStartDate.after(tomorrow) && mNextTestStartDate.before(oneWeekAwayDate)) {
                    simpleDate = new SimpleDateFormat("EEEE"); // comes back with the day in the form "Tuesday"
                    nextTestTimeFormattedString = nextTestTimeFormattedString + ", " + simpleDate.format(mNextTestStartDate);
                } else if (mNextTestStartDate.after(oneWeekAwayDate)) {
                    simpleDate = new SimpleDateFormat("MMMM dd"); // comes back with the day in the form "September 28"
                    nextTestTimeFormattedString = nextTestTimeFormattedString + ", " + simpleDate.format(mNextTestStartDate);
                } else if (mNextTestEndDate != null && mNextRandomStartDate.after(tomorrow) && mNextRandomStartDate.before(oneWeekAwayDate)) {
                    simpleDate = new SimpleDateFormat("EEEE"); // comes back with the day in the form "Tuesday"
                    nextTestTimeFormattedString = nextTestTimeFormattedString + ", " + simpleDate.format(mNextRandomStartDate);
                } else if (mNextTestEndDate != null && mNextRandomStartDate.after(oneWeekAwayDate)) {
                    simpleDate = new SimpleDateFormat("MMMM dd"); // comes back with the day in the form "September 28"
                    nextTestTimeFormattedString = nextTestTimeFormattedString + ", " + simpleDate.format(mNextRandomStartDate);
                }
            }
            // The activity's spinner is hidden after the time text is set, on every render.
            mNextTestTimeTextView.setText(nextTestTimeFormattedString);

            ((MainActivity) getActivity()).hideSpinner();
        }
    }

    /**
     * Implemented by the host activity; onClick sends take-test taps to connectDeviceWorkflow and
     * profile-picture taps to editProfilePressed.
     */
    public interface OnFragmentInteractionListener {
        void connectDeviceWorkflow();
        void editProfilePressed();
    }
}
