/*
 * Walks the user through the runtime permissions (camera, storage, audio, fine location,
 * Bluetooth) and the device switches (GPS provider, Bluetooth adapter) the app needs. It shows the
 * first unmet one on screen and tells registered PermissionsListeners whether any problem remains.
 * On attach it calls requestPermissionsIfNeeded, which asks for all six permissions in one request
 * when any is missing. onRequestPermissionsResult then either reports a problem or rechecks
 * everything and, if all passes, calls allPermissionsGranted on each listener. A tap on the root
 * view opens location settings, turns Bluetooth on or asks again, depending on which condition
 * fails. Listeners live on the single static instance that getInstance returns.
 */
package com.renbetec.bactrackviewtest.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.R;

import java.util.ArrayList;
import java.util.List;

public class GetPermissionsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GetPermissionsFragment";

    /**
     * Request code sent with the combined six-permission request in requestPermissionsIfNeeded;
     * onRequestPermissionsResult does not look at the code it receives.
     */
    private static final int PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int PERMISSIONS_REQUEST_CAMERA = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 4;
    private static final int PERMISSIONS_REQUEST_RECORD_VIDEO = 5;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 6;
    /**
     * Held statically so every caller of getInstance gets the same object, and so the same
     * listener list.
     */
    private static GetPermissionsFragment mInstance = null;

    /**
     * Notified in the order added; addPermissionsListener keeps each listener in it at most once.
     */
    private List<PermissionsListener> mPermissionsListeners = new ArrayList<PermissionsListener>();

    private TextView mPermissionsTextHeader;

    /**
     * permissionsProblem(false) is sent only when requestPermissionsIfNeeded finds everything in
     * place; allPermissionsGranted comes only from a grant result that passes that recheck, so a
     * user who already had every permission at attach gets permissionsProblem(false) but no
     * allPermissionsGranted.
     */
    public interface PermissionsListener {
        void allPermissionsGranted();
        void permissionsProblem(boolean problem);
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Always obtain the fragment here: listeners are added to and removed from this instance. One
     * the system recreates starts with an empty list.
     */
    public static GetPermissionsFragment getInstance() {
        if (mInstance == null) {
            mInstance = new GetPermissionsFragment();

            Bundle args = new Bundle();
            mInstance.mPermissionsListeners = new ArrayList<PermissionsListener>();

            mInstance.setArguments(args);
        }

        return mInstance;
    }

    public GetPermissionsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_get_permissions, container, false);

        // The root view listens to itself, which lets onClick's view == getView() test match a tap
        // anywhere on the screen that no child consumes.
        mPermissionsTextHeader = (TextView)view.findViewById(R.id.permissions_problem_text_header_id);
        mPermissionsTextHeader.setText(R.string.permissions_fragment_text_header_track_group);
        view.setClickable(true);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Names the first problem as soon as the view exists.
        updateState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface is accepted; mListener just stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

        // At attach time getView() is still null, so the updateState inside this call returns
        // early; onViewCreated fills in the problem text later.
        requestPermissionsIfNeeded();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "== calling onDestroy");
        super.onDestroy();
    }

    /**
     * Shows only the first failing condition, in this order: no adapter, camera, storage, audio,
     * fine location, GPS off, Bluetooth permissions, Bluetooth off; when every check passes, the
     * text and image are left as they were.
     */
    public void updateState() {
        if (getView() == null) {
            return;
        }

        TextView problemTextView  = (TextView)getView().findViewById(R.id.permissions_problem_text_id);
        ImageView imageView = (ImageView)getView().findViewById(R.id.permissions_problem_image_view);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the device has no Bluetooth, so the root view stops being clickable
        // and taps no longer reach onClick.
        if (bluetoothAdapter == null) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_logo_large));
            problemTextView.setText(R.string.bluetooth_low_energy_not_supported_message);
            getView().setClickable(false);
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            imageView.setImageDrawable(null);
            problemTextView.setText(R.string.camera_access_required);
        }
        else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            imageView.setImageDrawable(null);
            problemTextView.setText(R.string.storage_access_required);
        }
        else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            imageView.setImageDrawable(null);
            problemTextView.setText(R.string.record_audio_access_required);
        }
        else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            imageView.setImageDrawable(null);
            problemTextView.setText(R.string.location_access_required);
        }
        else {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = false;

            // If isProviderEnabled throws, the exception is dropped and enabled stays false, so
            // the screen reports location services as off.
            try {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
            }

            if (!enabled) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.location_services_disabled_large));
                problemTextView.setText(R.string.enable_location_services_short);

            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_logo_large));
                problemTextView.setText(R.string.bluetooth_access_required);

            } else if (!bluetoothAdapter.isEnabled()) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_logo_large));
                problemTextView.setText(R.string.enable_bluetooth_short);
            }
        }
    }

    /**
     * Returns true only when all six permissions are granted, the GPS provider is on and a
     * Bluetooth adapter exists and is enabled; each path notifies the listeners exactly once, with
     * true on every false return.
     */
    public boolean requestPermissionsIfNeeded() {
        if (getContext() == null) {
            notifyAllPermissionsProblem(true);
            return false;
        }

        updateState();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {

            // Unlike updateState, GPS is checked here before the adapter's presence, and none of
            // the failures below changes the screen beyond what updateState already showed.
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = false;

            try {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
            }

            if (!enabled) {
                notifyAllPermissionsProblem(true);
                return false;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                notifyAllPermissionsProblem(true);
                return false;
            }

            if (!bluetoothAdapter.isEnabled()) {
                notifyAllPermissionsProblem(true);
                return false;
            }

            notifyAllPermissionsProblem(false);
            return true;
        } else {
            // Listeners hear of the problem before the request goes out, so they see it while the
            // dialog is open.
            notifyAllPermissionsProblem(true);
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
            // Calling the fragment's own requestPermissions makes the answer arrive in this
            // fragment's onRequestPermissionsResult.
            requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_BLUETOOTH);
            return false;
        }
    }

    /**
     * Calls each listener in list order with the same flag.
     */
    private void notifyAllPermissionsProblem(boolean problem) {
        for (int i = 0; i < mPermissionsListeners.size(); i++) {
            mPermissionsListeners.get(i).permissionsProblem(problem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any denial, or an empty result (a cancelled request, or one made while another was
        // still open), shows the problem and reports it without asking again; a tap on the
        // screen asks again.
        if (grantResults.length == 0) {
            updateState();
            notifyAllPermissionsProblem(true);
            return;
        }
        // A single denied entry is enough to stop; the granted ones are not reported separately.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                updateState();
                notifyAllPermissionsProblem(true);
                return;
            }
        }

        // Full grant still requires GPS and Bluetooth to be on; requestPermissionsIfNeeded sends
        // permissionsProblem itself, so listeners receive permissionsProblem(false) just before
        // allPermissionsGranted, or only permissionsProblem(true) if, for example, GPS is off.
        if (requestPermissionsIfNeeded()) {
            for (int i = 0; i < mPermissionsListeners.size(); i++) {
                mPermissionsListeners.get(i).allPermissionsGranted();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only taps on the root view act; GPS is handled first, so a tap with GPS and Bluetooth
        // both off opens location settings and leaves Bluetooth alone.
        if (view == getView()) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = false;

            try {
                enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
            }

            if (!enabled) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                // NEW_TASK flag set on the intent; the settings screen is started from the
                // fragment with startActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                startActivity(intent);
                return;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                notifyAllPermissionsProblem(true);
            } else if (!bluetoothAdapter.isEnabled()) {
                // enable() only starts turning the adapter on and returns at once; nothing in this
                // method checks permissions on this tap.
                bluetoothAdapter.enable();
            } else {
                // With GPS and Bluetooth on, a tap re-runs every check and re-requests any
                // permission still missing.
                requestPermissionsIfNeeded();
            }
        }
    }

    /**
     * contains relies on equals, so adding the same listener twice has no effect.
     */
    public void addPermissionsListener(PermissionsListener listener) {
        if (!mPermissionsListeners.contains(listener)) {
            mPermissionsListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removePermissionsListener(PermissionsListener listener) {
        if (mPermissionsListeners.contains(listener)) {
            mPermissionsListeners.remove(listener);
        }
    }

    /**
     * Has no methods; it only decides whether the attaching context is kept in mListener.
     */
    public interface OnFragmentInteractionListener {
    }
}
