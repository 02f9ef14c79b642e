// Stand-in for the breathalyzer device SDK: a simulated Bluetooth breathalyzer. Its events come on the
// main thread over time; the BAC it measures is the system property "wellafen.bac" (e.g. "0.042"),
// and without it the device reports an error. "wellafen.fail" = "blow" makes the blow fail, and
// "wellafen.battery" (0-3, default 3) is the battery level it reports.
package WellaFen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import WellaFen.Exceptions.BluetoothLENotSupportedException;
import WellaFen.Exceptions.BluetoothNotEnabledException;
import WellaFen.Exceptions.LocationServicesNotEnabledException;

public class WellaFenApi {

    private static final String TAG = "WellaFenApi";

    private static final String BAC_PROPERTY = "wellafen.bac";
    private static final String FAIL_PROPERTY = "wellafen.fail";
    private static final String BATTERY_PROPERTY = "wellafen.battery";

    private static final String DEVICE_TYPE = "WF100";
    private static final String DEVICE_NAME = "WF100-000123";

    // Timings in ms: connect 1.5 s; countdown 5 s (5..1); blow 5 steps of 0.6 s; analyzing 2 s.
    private static final long CONNECT_MS = 1500;
    private static final int COUNTDOWN_SECONDS = 5;
    private static final int BLOW_STEPS = 5;
    private static final long BLOW_STEP_MS = 600;
    private static final long ANALYZE_MS = 2000;

    private static final int CONNECTED = 1, BATTERY = 2, COUNTDOWN = 3, BLOW_NOW = 4, BLOW_PROGRESS = 5,
            ANALYZING = 6, RESULT = 7, ERROR = 8;

    private final WellaFenCallbacks mCallbacks;
    private boolean mConnected = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            deliver(msg);
            return true;
        }
    });

    public WellaFenApi(Context context, WellaFenCallbacks callbacks) throws BluetoothLENotSupportedException,
            BluetoothNotEnabledException, LocationServicesNotEnabledException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothLENotSupportedException();
        }
        if (!adapter.isEnabled()) {
            throw new BluetoothNotEnabledException();
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            throw new LocationServicesNotEnabledException();
        }
        mCallbacks = callbacks;
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    /**
     * Finds the device and connects: connected(name) and batteryLevel(level) after CONNECT_MS.
     * Anything pending from an earlier connection is dropped.
     */
    public void connect() {
        Log.d(TAG, "connect");
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
        mHandler.sendEmptyMessageDelayed(CONNECTED, CONNECT_MS);
    }

    /**
     * Runs one reading on the connected device: batteryLevel, countdown(5)..countdown(1) a second
     * apart, blowNow, blowProgress(0.2)..(1.0), analyzing, then results(bac) or error(message).
     */
    public void startCountdown() {
        Log.d(TAG, "startCountdown");
        mHandler.removeCallbacksAndMessages(null);
        if (!mConnected) {
            send(ERROR, 0, "The breathalyzer is not connected.", 0);
            return;
        }
        send(BATTERY, 0, null, 0);
        for (int i = 0; i < COUNTDOWN_SECONDS; i++) {
            send(COUNTDOWN, COUNTDOWN_SECONDS - i, null, i * 1000L);
        }
        long time = COUNTDOWN_SECONDS * 1000L;
        send(BLOW_NOW, 0, null, time);
        boolean failBlow = "blow".equals(System.getProperty(FAIL_PROPERTY));
        for (int step = 1; step <= BLOW_STEPS; step++) {
            time += BLOW_STEP_MS;
            if (failBlow && step == 2) {
                send(ERROR, 0, "The breathalyzer could not measure the blow.", time);
                return;
            }
            send(BLOW_PROGRESS, step, null, time);
        }
        send(ANALYZING, 0, null, time);
        send(RESULT, 0, null, time + ANALYZE_MS);
    }

    /**
     * Stops whatever the device is doing; no further events are sent.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
    }

    private void send(int what, int arg, Object obj, long delayMs) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg, 0, obj), delayMs);
    }

    private int batteryLevel() {
        return Integer.parseInt(System.getProperty(BATTERY_PROPERTY, "3"));
    }

    private void deliver(Message msg) {
        switch (msg.what) {
            case CONNECTED:
                mConnected = true;
                mCallbacks.connected(DEVICE_NAME);
                mCallbacks.batteryLevel(batteryLevel());
                break;
            case BATTERY:
                mCallbacks.batteryLevel(batteryLevel());
                break;
            case COUNTDOWN:
                mCallbacks.countdown(msg.arg1);
                break;
            case BLOW_NOW:
                mCallbacks.blowNow();
                break;
            case BLOW_PROGRESS:
                mCallbacks.blowProgress(msg.arg1 / (float) BLOW_STEPS);
                break;
            case ANALYZING:
                mCallbacks.analyzing();
                break;
            case RESULT:
                // The measured value is read when the analysis ends.
                float bac;
                try {
                    bac = Float.parseFloat(System.getProperty(BAC_PROPERTY, ""));
                } catch (NumberFormatException e) {
                    mConnected = false;
                    mCallbacks.error("The breathalyzer could not analyze the sample.");
                    break;
                }
                mCallbacks.results(bac);
                break;
            case ERROR:
                mConnected = false;
                mCallbacks.error((String) msg.obj);
                break;
        }
    }
}
