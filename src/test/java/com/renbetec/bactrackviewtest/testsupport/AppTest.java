package com.renbetec.bactrackviewtest.testsupport;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Size;

import com.android.volley.RequestQueue;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.FcmIncomingMessageService;
import com.renbetec.bactrackviewtest.models.OAuthRequestQueueSingleton;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.UserManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh backend stand-in and fresh app singletons for every test, the app
 * started as a phone starts it, and waiting helpers for the paused main looper.
 */
public abstract class AppTest {
    private static final String[] SINGLETONS = {"models.UserManager", "models.NotificationInfoManager",
            "models.OAuthRequestQueueSingleton", "models.ReadingManager", "models.RequestManager",
            "models.ProfileManager", "models.RenbeTecCallbackHandler", "fragments.GetPermissionsFragment"};

    protected Application app;
    private final List<ActivityController<MainActivity>> mControllers = new ArrayList<>();

    @Before
    public void freshAppAndBackend() throws Exception {
        for (String name : SINGLETONS) {
            setStatic(Class.forName("com.renbetec.bactrackviewtest." + name), "mInstance", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        System.clearProperty("wellafen.bac");
        System.clearProperty("wellafen.fail");
        Backend.restart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopActivities() throws Exception {
        for (ActivityController<MainActivity> controller : mControllers) {
            Field timer = MainActivity.class.getDeclaredField("mCheckOnReadingsTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(controller.get())).cancel();
        }
        // A reply to this test's request must not reach the next test: Volley drops cancelled replies.
        OAuthRequestQueueSingleton queues = ReflectionHelpers.getStaticField(OAuthRequestQueueSingleton.class, "mInstance");
        if (queues != null) {
            for (String name : new String[]{"mLoggedInRequestQueue", "mAnonymousRequestQueue"}) {
                RequestQueue queue = ReflectionHelpers.getField(queues, name);
                if (queue != null) {
                    queue.cancelAll(request -> true);
                    queue.stop();
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches MainActivity through the launcher intent, or with the given intent. */
    protected MainActivity launch(Intent intent) {
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MainActivity> controller = build(intent);
        controller.setup();
        idle();
        return controller.get();
    }

    protected MainActivity launch() {
        return launch(null);
    }

    /** A controller for MainActivity with this intent, not yet created, for the host's lifecycle steps. */
    protected ActivityController<MainActivity> build(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        mControllers.add(controller);
        return controller;
    }

    /** The last launched activity's controller, for the host's lifecycle steps. */
    protected ActivityController<MainActivity> lastController() {
        return mControllers.get(mControllers.size() - 1);
    }

    /** The push service delivers a message: extra "from" is the sender, the other strings its data. */
    protected void deliver(String... data) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234567890");
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(FcmIncomingMessageService.class, push).create().startCommand(0, 1);
        idle();
    }

    /** A login stored before the app starts, made through the app's UserManager. */
    protected void loggedInBefore(String username, String password) throws Exception {
        final Object[] user = new Object[1];
        UserManager.sharedUserManager(app).loginWithUsernameAndPasswordWithCallback(username, password, "test", into(user));
        waitUntil("login", () -> user[0] != null);
    }

    /** Logged in before, then the app started as a phone starts it: it fetches the profile and shows home. */
    protected MainActivity launchLoggedIn(String username, String password) throws Exception {
        loggedInBefore(username, password);
        MainActivity activity = launch();
        waitUntil("home", () -> visible(activity, HomeScreenFragment.class) != null);
        return activity;
    }

    /** Logs in through the app's UserManager and caches the profile, as the login screen does. */
    protected void signIn(MainActivity activity, String username, String password) throws Exception {
        final Object[] user = new Object[1];
        UserManager.sharedUserManager(activity.getApplicationContext())
                .loginWithUsernameAndPasswordWithCallback(username, password, "test", into(user));
        waitUntil("login", () -> user[0] != null);
        final Object[] profile = new Object[1];
        ProfileManager.sharedProfileManager(activity)
                .getProfileWithUserIdAndCallback(UserManager.sharedUserManager(activity).getUserId(), "test", into(profile));
        waitUntil("profile", () -> profile[0] != null);
    }

    /** A callback that stores its result, or "ERROR message", in box[0]. */
    protected static AsyncCallback into(final Object[] box) {
        return new AsyncCallback() {
            public void finishedCallback(Object result) {
                box[0] = result == null ? "ok" : result;
            }

            public void errorCallback(String error, Object object) {
                box[0] = "ERROR " + error;
            }
        };
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while network and background threads work. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(5);
        }
    }

    /** Runs the main looper for a second and a half of real time, so answers on their way arrive. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 150; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Lets simulated time pass in small steps, giving background threads real time too. */
    protected static void pass(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The visible fragment of the given type, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T visible(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** The host's part: every permission granted, Bluetooth LE on, GPS on. */
    protected void grantEverything() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The host's part: a back and a front camera with their stream sizes, and a camcorder profile. */
    protected void installCameras() {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder()
                            .addOutputSize(new Size(1280, 720))
                            .addOutputSize(new Size(640, 480))
                            .addOutputSize(0x21 /* JPEG's internal format */, new Size(1280, 720))
                            .build());
            shadowOf(cameraManager).addCamera(id, characteristics);
        }
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 10000000, 30,
                        1280, 720, 3, 96000, 44100, 1));
    }
}
