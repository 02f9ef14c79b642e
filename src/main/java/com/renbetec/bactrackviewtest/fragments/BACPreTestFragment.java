/*
 * Connecting starts as soon as the view exists. The fragment registers itself on the shared
 * RenbeTecCallbackHandler, so connected and error callbacks land here. When the API cannot be
 * obtained, mConnectionProblem is set and the reason shown, and onResume retries while the flag
 * holds. A scheduled test also posts a main-thread expiry runnable for the end of its window.
 * Cancel, back and expiry each go through stopConnecting, which unregisters the fragment before
 * disconnecting. Progress is reported to the host activity through OnFragmentInteractionListener.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.RenbeTecCallbackHandler;
import com.renbetec.bactrackviewtest.views.BluetoothSpinnerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import WellaFen.Exceptions.BluetoothLENotSupportedException;
import WellaFen.Exceptions.BluetoothNotEnabledException;
import WellaFen.Exceptions.LocationServicesNotEnabledException;

/**
 * First stage of a breath test: connects to the breathalyzer with a spinner, then hands over to
 * the test screen. A scheduled test gives up when its one hour window has passed.
 */
public class BACPreTestFragment extends Fragment implements View.OnClickListener,
        RenbeTecCallbackHandler.RenbeTecStatusListener {

    private static final String TAG = "BACPreTestFragment";
    private static final String ARG_SCHEDULED_DATETIME = "renbetec.scheduled_datetime";
    /**
     * 60 * 60 * 1000 = 3,600,000, which fits in int arithmetic before it is widened to long.
     */
    private static final long TEST_WINDOW_MS = 60 * 60 * 1000;

    private OnFragmentInteractionListener mListener;
    private Date mScheduledDateTime;
    private BluetoothSpinnerView mSpinnerView;
    private TextView mStatusTextView;
    private Button mCancelButton;
    /**
     * Set when the device API could not be made, so the next resume tries again.
     */
    private boolean mConnectionProblem = false;

    /**
     * Uses the main looper so the expiry runnable updates views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "test window expired");
            // Cleared so that a later onResume does not reconnect after the window has closed.
            mConnectionProblem = false;
            stopConnecting();
            mSpinnerView.setVisibility(View.INVISIBLE);
            mStatusTextView.setText(R.string.reading_time_expired);
            mCancelButton.setVisibility(View.VISIBLE);
            // Null when the fragment is detached; the screen is still updated, but nobody is told.
            if (mListener != null)
                mListener.timeExpiredInPreTestFragment();
        }
    };

    public BACPreTestFragment() {
        // Required empty public constructor
    }

    /**
     * @param scheduled start of the scheduled test, or null when the test is not a scheduled one
     */
    public static BACPreTestFragment newInstance(Date scheduled) {
        BACPreTestFragment fragment = new BACPreTestFragment();
        Bundle args = new Bundle();
        // A null Date is stored as is and read back as null in onCreate, which marks an
        // unscheduled test.
        args.putSerializable(ARG_SCHEDULED_DATETIME, scheduled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; without them getArguments returns null here.
        mScheduledDateTime = (Date) getArguments().getSerializable(ARG_SCHEDULED_DATETIME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bacpretest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSpinnerView = view.findViewById(R.id.bacpretest_spinner_view);
        mStatusTextView = view.findViewById(R.id.bacpretest_status_text);
        mCancelButton = view.findViewById(R.id.bacpretest_cancel_button);
        mCancelButton.setOnClickListener(this);
        // With canGoBack false the cancel button stays gone until the expiry runnable shows it.
        mCancelButton.setVisibility(canGoBack() ? View.VISIBLE : View.GONE);

        if (mScheduledDateTime != null) {
            // For example "Test scheduled for 2:30 PM".
            TextView scheduledTextView = view.findViewById(R.id.bacpretest_scheduled_text);
            String time = new SimpleDateFormat("h:mm a").format(mScheduledDateTime);
            scheduledTextView.setText(getString(R.string.reading_scheduled_for, time));
            scheduledTextView.setVisibility(View.VISIBLE);

            // Deadline is scheduled start plus one hour, minus now. For example, scheduled 14:30
            // and now 15:10 gives 1,200,000 ms (20 minutes). A window already past gives a
            // negative number, clamped to 0 so the expiry runs on the next loop pass.
            long msLeft = mScheduledDateTime.getTime() + TEST_WINDOW_MS - new Date().getTime();
            mHandler.postDelayed(mTimeExpiredRunnable, Math.max(0, msLeft));
        }

        // Runs even when the window has already passed; the zero-delay expiry posted above then
        // stops the attempt.
        connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bluetooth or location may have been switched on while the app was away.
        if (mConnectionProblem) {
            connect();
        }
    }

    @Override
    public void onDestroyView() {
        // The runnable writes to this view's widgets, so it must not fire once they are gone.
        mHandler.removeCallbacks(mTimeExpiredRunnable);
        super.onDestroyView();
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

    private void connect() {
        RenbeTecCallbackHandler handler = RenbeTecCallbackHandler.sharedRenbeTecHandler();
        // Registered before connecting so that callbacks from this attempt reach this fragment.
        handler.setRenbeTecStatusListener(this);
        int problem;
        try {
            handler.getWellaFen(getActivity()).connect();
            mConnectionProblem = false;
            mSpinnerView.setVisibility(View.VISIBLE);
            mStatusTextView.setText(R.string.reading_pretest_instructions);
            // Success only means the attempt began; the spinner stays until connected or error
            // arrives.
            return;
        } catch (BluetoothLENotSupportedException e) {
            problem = R.string.reading_problem_bluetooth_le;
        } catch (BluetoothNotEnabledException e) {
            problem = R.string.reading_problem_bluetooth_off;
        } catch (LocationServicesNotEnabledException e) {
            problem = R.string.reading_problem_location_off;
        }
        Log.d(TAG, "cannot connect: " + getString(problem));
        // Each of the three failures ends up here, with the matching message id.
        mConnectionProblem = true;
        mSpinnerView.setVisibility(View.INVISIBLE);
        mStatusTextView.setText(problem);
    }

    /**
     * Stops the connection attempt; the device sends nothing more to this screen.
     */
    private void stopConnecting() {
        RenbeTecCallbackHandler handler = RenbeTecCallbackHandler.sharedRenbeTecHandler();
        // Unregistered first, so no callback raised during disconnect reaches this screen.
        handler.setRenbeTecStatusListener(null);
        try {
            handler.getWellaFen(getActivity()).disconnect();
        } catch (BluetoothLENotSupportedException | BluetoothNotEnabledException | LocationServicesNotEnabledException e) {
            Log.d(TAG, "nothing to disconnect: " + e.getMessage());
        }
    }

    /**
     * A reading started from a test-request notification cannot be left.
     */
    public boolean canGoBack() {
        // Casts the host to MainActivity, so the fragment works only inside it and only while
        // attached.
        return !((MainActivity) getActivity()).isFromNotification();
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Not a framework callback; it runs only when the host calls it, and unlike cancel it
        // notifies no listener.
        stopConnecting();
    }

    @Override
    public void onClick(View view) {
        if (view == mCancelButton) {
            stopConnecting();
            // mListener is expected to be set here, since clicks come only while the fragment is
            // attached.
            mListener.cancelPreTestFragment();
        }
    }

    @Override
    public void connected(String deviceName) {
        // A screen that was already taken away ignores a late connection.
        if (mListener == null)
            return;
        // The text is set before handing over, so the device name shows until the host replaces
        // the screen.
        mStatusTextView.setText(getString(R.string.reading_pretest_connected, deviceName));
        mListener.finishedConnectionInPreTestFragment();
    }

    @Override
    public void error(String message) {
        // mConnectionProblem is left unchanged, so an error reported by the device is not retried
        // on resume.
        mSpinnerView.setVisibility(View.INVISIBLE);
        mStatusTextView.setText(message);
    }

    /**
     * Battery, countdown, blowing and results callbacks are ignored at this stage.
     */
    @Override
    public void batteryLevel(int level) {
    }

    @Override
    public void countdown(int secondsLeft) {
    }

    @Override
    public void blowNow() {
    }

    @Override
    public void blowProgress(float progress) {
    }

    @Override
    public void analyzing() {
    }

    @Override
    public void results(float bac) {
    }

    /**
     * Implemented by the host activity, which onAttach keeps as mListener.
     */
    public interface OnFragmentInteractionListener {
        void finishedConnectionInPreTestFragment();

        void cancelPreTestFragment();

        void timeExpiredInPreTestFragment();
    }
}
