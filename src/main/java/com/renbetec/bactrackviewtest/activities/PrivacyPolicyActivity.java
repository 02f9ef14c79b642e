/*
 * Shows one fixed layout whose only control is the done button. Finishing without setResult hands
 * the caller RESULT_CANCELED.
 */
package com.renbetec.bactrackviewtest.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.renbetec.bactrackviewtest.R;

/**
 * Info screen started for result from edit account. Done (or back) ends it.
 */
public class PrivacyPolicyActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "PrivacyPolicyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // This is the only view given this listener, which is why onClick never checks which view
        // was clicked.
        findViewById(R.id.info_privacy_done_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "done");
        finish();
    }
}
