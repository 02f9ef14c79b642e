/*
 * Inflates the intro layout and wires its start button to this fragment. A click is handed to the
 * host activity's connectDeviceWorkflow, and the fragment itself starts nothing. The host is kept
 * in onAttach only when it implements OnFragmentInteractionListener, and dropped in onDetach.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbetec.bactrackviewtest.R;

/**
 * Shown until the first reading is submitted: explains the breath test and starts it.
 */
public class TakeFirstTestFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TakeFirstTestFragment";

    private OnFragmentInteractionListener mListener;

    public TakeFirstTestFragment() {
        // Required empty public constructor
    }

    public static TakeFirstTestFragment newInstance() {
        // No arguments are needed, so the factory just returns a new instance.
        return new TakeFirstTestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_first_test, container, false);
        // The listener is set on the inflated view before it is returned, so the button works from
        // the first layout.
        view.findViewById(R.id.take_first_test_button).setOnClickListener(this);
        return view;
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
    public void onClick(View view) {
        // The id is checked because onClick receives any view this listener is set on.
        if (view.getId() == R.id.take_first_test_button) {
            Log.d(TAG, "first test started");
            // Needs a host implementing OnFragmentInteractionListener, because mListener stays
            // null otherwise.
            mListener.connectDeviceWorkflow();
        }
    }

    public interface OnFragmentInteractionListener {
        void connectDeviceWorkflow();
    }
}
