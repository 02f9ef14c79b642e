/*
 * Runs the whole app in one activity that swaps fragments in the activity_main container. The
 * screens are invite code, account creation, login, photo upload, home, device pre-test, BAC test
 * and results. Fragments report back through the listener methods it implements, and it picks the
 * next screen from the cached profile's next test start time, the stored time of the last
 * submitted reading and any notification data. Most moves go through
 * replaceActivityMainWithFragment, which commits only while mCanShowFragments is true; otherwise
 * it parks the fragment for onResume. onCreate registers push and network receivers and a timer
 * that uploads queued readings, and onDestroy removes them all. It also provides the spinner
 * overlay and an image download task that fills a one-entry bitmap cache.
 */
package com.renbetec.bactrackviewtest.activities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.Receivers.NetworkStateChangeReceiver;
import com.renbetec.bactrackviewtest.fragments.BACPreTestFragment;
import com.renbetec.bactrackviewtest.fragments.CreateAccountFragment;
import com.renbetec.bactrackviewtest.fragments.EditAccountFragment;
import com.renbetec.bactrackviewtest.fragments.GetPermissionsFragment;
import com.renbetec.bactrackviewtest.fragments.HomeScreenFragment;
import com.renbetec.bactrackviewtest.fragments.InviteCodeFragment;
import com.renbetec.bactrackviewtest.fragments.LoginFragment;
import com.renbetec.bactrackviewtest.fragments.PhotoUploadFragment;
import com.renbetec.bactrackviewtest.fragments.TakeFirstTestFragment;
import com.renbetec.bactrackviewtest.fragments.TestResultsFragment;
import com.renbetec.bactrackviewtest.models.AsyncCallback;
import com.renbetec.bactrackviewtest.models.FcmTokenService;
import com.renbetec.bactrackviewtest.models.RenbeTecCallbackHandler;
import com.renbetec.bactrackviewtest.models.NotificationInfo;
import com.renbetec.bactrackviewtest.models.NotificationInfoManager;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.Reading;
import com.renbetec.bactrackviewtest.models.ReadingManager;
import com.renbetec.bactrackviewtest.models.RequestManager;
import com.renbetec.bactrackviewtest.models.User;
import com.renbetec.bactrackviewtest.models.UserManager;
import com.renbetec.bactrackviewtest.models.Util;
import com.renbetec.bactrackviewtest.readingFlow.fragments.BACTestFragment;
import com.renbetec.bactrackviewtest.util.Conversions;
import com.renbetec.bactrackviewtest.views.SpinnerView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements each fragment's interaction listener, so fragments reach navigation through their
 * host activity, plus the permissions listener that shows or hides the permissions screen.
 */
public class MainActivity extends AppCompatActivity implements
        HomeScreenFragment.OnFragmentInteractionListener,
        InviteCodeFragment.OnFragmentInteractionListener,
        CreateAccountFragment.OnFragmentInteractionListener,
        PhotoUploadFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener,
        BACPreTestFragment.OnFragmentInteractionListener,
        TestResultsFragment.OnFragmentInteractionListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        EditAccountFragment.OnFragmentInteractionListener,
        BACTestFragment.OnFragmentInteractionListener,
        GetPermissionsFragment.OnFragmentInteractionListener,
        GetPermissionsFragment.PermissionsListener,
        TakeFirstTestFragment.OnFragmentInteractionListener {

    /**
     * SharedPreferences file shared by showHomeScreen, testResultsFragmentFinished and
     * firstTestForAccountCreation.
     */
    private static final String PROFILE_MANAGER = "ProfileManager";
    /**
     * Key holding the epoch milliseconds of the last submitted reading; -1, the default when it is
     * absent, means no test has been submitted yet.
     */
    private static final String READING_LAST_SUBMITTED = "reading_last_submitted";
    private static final String READING_MANAGER = "Reading_Manager_User_Defaults";
    private static final String STORED_READINGS = "stored_readings";

    /**
     * When true, onBackPressed returns at once. It is set while editing the account and during the
     * BAC test, and cleared by connectDeviceWorkflow, testResultsFragmentFinished and the resume
     * fallback.
     */
    private boolean backButtonDisabled;
    private String mVideoPathString;
    /**
     * Set when a reading finishes and written to preferences under READING_LAST_SUBMITTED.
     */
    private Date mLastTestSubmittedDate;
    private EditAccountFragment mEditAccountFragment;
    private Reading mReadingToUpload;
    private AlarmManager mAlarmManager;

    /**
     * Whether fragment transactions may be committed now; false while the activity is paused.
     */
    private boolean mCanShowFragments = true;
    /**
     * Periodic upload timer started in onCreate and cancelled in onDestroy.
     */
    private Timer mCheckOnReadingsTimer;
    private BroadcastReceiver mNetworkAvailableReceiver;
    private NetworkStateChangeReceiver mConnectionStateChangeReceiver;
    /**
     * Tracks whether the last fragment committed by replaceActivityMainWithFragment was the home
     * screen; onResume refreshes home only when this is true.
     */
    private boolean mHomeScreenVisible = false;
    /**
     * Plain flag held for callers through isImageDownloaded and setImageDownloaded; nothing in
     * this class sets it.
     */
    private boolean isImageDownloaded = false;
    /**
     * Set when a new photo request arrives by push or launch intent; photoCaptured then rebuilds
     * home instead of continuing account creation, and clears it.
     */
    private boolean mNewPhotoRequested = false;


    /**
     * Set by onPause when the results screen was visible. testResultsFragmentFinished then skips
     * showing home, and onResume shows it instead and clears the flag.
     */
    private boolean mBackroundedWhileSubmittingReading = false;

    /**
     * whether the reading was started as a result of pressing the notification icon
     */
    private boolean isFromNotification = false;

    // cache the bitmap
    public BitmapCache cachedBitmap;

    /**
     * Page opened in a browser by learnMorePressed.
     */
    private static String FAQURL = "https://www.testgroup.example/pages/view-faq";

    private static final String TAG = "HomeActivity";

    /**
     * References to the current screen fragments. Several methods decide what to show by checking
     * whether one is null or visible, so each must be nulled when its screen is dropped.
     */
    private HomeScreenFragment mHomeScreenFragment;
    private InviteCodeFragment mInviteCodeFragment;
    private CreateAccountFragment mCreateAccountFragment;
    private PhotoUploadFragment mPhotoUploadFragment;
    private LoginFragment mLoginFragment;
    private BACPreTestFragment mPreTestFragment;
    private BACTestFragment mTakeTestFragment;
    private TestResultsFragment mTestResultsFragment;
    private FirebaseAnalytics mFireBaseAnalytics;
    private Date scheduledDatetime;

    /**
     * Fragment parked by replaceActivityMainWithFragment while paused, with its tag; onResume
     * commits it.
     */
    private Fragment replacementFragment = null;
    private String replacementTag = "";

    /**
     * True while the BAC test or results screen is shown; updated in
     * replaceActivityMainWithFragment and cleared when a reading ends or home is rebuilt.
     */
    public boolean readingInProgress;
    private int requestId;
    public boolean uploadInProgress;
    /**
     * Class name plus creation time, passed with the profile fetch in onCreate to label that
     * request.
     */
    private String tag;
    private static final String WIFI_STATE_CHANGE_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";
    /**
     * Keeps permissionsProblem from adding the shared permissions fragment a second time.
     */
    private boolean mShowingPermissionsFragment = false;

    /**
     * Receives local broadcasts for a test request or a photo request, both registered in
     * onCreate. Every broadcast is ignored while no user is logged in.
     */
    private BroadcastReceiver mPushNotificationReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            if(!UserManager.sharedUserManager( getApplicationContext() ).getIsLoggedIn() ) {
                return;
            }
            // broadcast sent for a received notification
            String action = intent.getAction();
            // A photo request clears the cached image URL and replaces the screen with photo
            // upload; the flag routes the later capture back to home.
            if (action.equalsIgnoreCase( "new_photo_request_received" )) {
                ProfileManager.sharedProfileManager( getApplicationContext() ).setCachedProfileImageUrl( null );
                mNewPhotoRequested = true;
                Profile profile = ProfileManager.sharedProfileManager( getApplicationContext() ).getCachedProfile();
                mPhotoUploadFragment = PhotoUploadFragment.newInstance( profile );
                replaceActivityMainWithFragment( mPhotoUploadFragment, "photo_upload_fragment", false );
            }

            else if (action.equals( "request_test_received" )){
                // The scheduled time becomes the profile's next test time, and the request id (-1
                // when the extra is missing) becomes the pending request that
                // connectDeviceWorkflow reports as received.
                Date scheduleTime = (Date) intent.getSerializableExtra( "scheduled_datetime" );
                ProfileManager.sharedProfileManager( getApplicationContext() ).setCachedProfileNextTestTime( scheduleTime );

                int requestId = intent.getIntExtra( "request_id",-1 );
                RequestManager.sharedRequestManager( getApplicationContext() ).setPendingRequestId( requestId );
                Log.d( TAG, "got push" + " " +scheduleTime);
                // the test is scheduled for later
                if( scheduleTime.after( new Date() ) ){
                    // Formats in 12-hour time, for example a 14:05 schedule shows as 02:05 PM.
                    String timeMsg = new SimpleDateFormat( "hh:mm a" ).format( scheduleTime );
                    Toast  toast = Toast.makeText( getApplicationContext(), "Be ready to take a BAC test at " + timeMsg, Toast.LENGTH_LONG );
                    toast.show();

                    if ((mHomeScreenFragment != null) && (mHomeScreenFragment.isVisible())){
                    }
                }
                else {
                    // the test is due now
                    if ( ( mTakeTestFragment != null ) && ( mTakeTestFragment.isVisible() ) ){
                        return;
                    }
                    if ( ( mTestResultsFragment != null ) && ( mTestResultsFragment.isVisible() ) ){
                        return;
                    }

                    // An open edit-account screen is closed first. If it had launched the info
                    // activity, that result is cancelled and a fresh instance of this activity
                    // replaces this one. commitAllowingStateLoss lets the removal run even if
                    // state has been saved.
                    if ( ( mEditAccountFragment != null ) && ( mEditAccountFragment.isVisible() ) ){
                        if( mEditAccountFragment.infoIntentActive ){
                            mEditAccountFragment.onActivityResult( EditAccountFragment.RENBETEC_INFO_ACTIVITY, RESULT_CANCELED, null );

                            Intent relaunchIntent  = new Intent(MainActivity.this, MainActivity.class);
                            MainActivity.this.startActivity( relaunchIntent );
                            MainActivity.this.finish();
                        }
                        getSupportFragmentManager().beginTransaction().remove( mEditAccountFragment ).commitAllowingStateLoss();
                        mEditAccountFragment = null;
                    }
                    // Clearing this makes connectDeviceWorkflow build a new pre-test screen, since
                    // it only creates one when the field is null.
                    if (mPreTestFragment != null ) {
                        mPreTestFragment = null;
                    }
                    hideSpinner();
                    isFromNotification = true;
                    // launch a reading
                    connectDeviceWorkflow();
                }

            }
            else {
                // Any other action shows the cached profile through showHomeScreen.
                Profile profile = ProfileManager.sharedProfileManager( getApplicationContext() ).getCachedProfile();
                showHomeScreen( profile );
            }


        }
    };


    /**
     * Holds the last downloaded bitmap with the URL it came from, so callers can compare the key
     * before downloading again.
     */
    public class BitmapCache {
        public Bitmap bitmap;
        public String key;
    }

    /**
     * Downloads one image on a background thread, then on the main thread sets it on the ImageView
     * and stores it in the activity's cache. The context must be a MainActivity, because the
     * constructors cast it.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        MainActivity mainActivity;
        String urlDisplay;

        public DownloadListener listener;

        public DownloadImageTask(ImageView bmImage, Context ctx) {
            this.bmImage = bmImage;
            this.mainActivity = (MainActivity) ctx;
            this.urlDisplay = "";
        }
        public DownloadImageTask(ImageView bmImage, Context ctx, DownloadListener listener ) {
            this.bmImage = bmImage;
            this.mainActivity = (MainActivity) ctx;
            this.listener = listener;
            this.urlDisplay = "";
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            this.urlDisplay = urls[0];
            // A path starting with /static is joined to the fixed server base without its leading
            // slash, so /static/a.png becomes the base followed by static/a.png.
            if(urlDisplay.startsWith( "/static" )) {
                this.urlDisplay = "https://app.testgroup.example/" + urlDisplay.substring( 1, urlDisplay.length() );
            }
            // Any failure is logged and yields a null bitmap; BitmapFactory also returns null for
            // data it cannot decode.
            try {
                InputStream in = new URL( this.urlDisplay ).openStream();
                bitmap = BitmapFactory.decodeStream( in );
                in.close();
            } catch (Exception e) {
                Log.e( "Error", e.getMessage() );
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * The ImageView is set even when the result is null, which clears it; the cache and the
         * listener are updated only on success.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap( result );

            if(result != null) {
                mainActivity.cachedBitmap.bitmap = result;
                mainActivity.cachedBitmap.key = urlDisplay;
                if ( listener != null  )
                    listener.onSuccess();


            }
        }

        /**
         * Callback for a successful download, run on the main thread after the cache is filled.
         */
        public interface DownloadListener {
            void onSuccess();
        }
    }

    /**
     * Shows the network warning banner of the activity layout when networkAvailable is false and
     * hides it otherwise.
     */
    private void showConnectionWarning(boolean networkAvailable ) {

        TextView textView =  findViewById(R.id.network_connect_warning);
        if( networkAvailable ) {
            textView.setVisibility( View.GONE );
        } else {
            textView.setVisibility( View.VISIBLE );
        }


    }

    /**
     * Opens account editing for the cached profile by replacing the current screen, and blocks the
     * back button until editing ends.
     */
    @Override
    public void editProfilePressed() {
        Profile profile = ProfileManager.sharedProfileManager( getApplicationContext() ).getCachedProfile();
        mEditAccountFragment = null;
        mEditAccountFragment = EditAccountFragment.newInstance( profile );
        replaceActivityMainWithFragment(mEditAccountFragment, "fragment_edit_account", false);
        backButtonDisabled = true;
    }

    public void setBackButtonDisabledStatus(boolean status) {
        backButtonDisabled = status;
    }

    /**
     * Sets up crash reporting and analytics, locks portrait orientation, chooses the first screen
     * and registers receivers and the upload timer.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Fabric.with( this, new Crashlytics() );
        // Obtain the FirebaseAnalytics instance.
        mFireBaseAnalytics = FirebaseAnalytics.getInstance( this );

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        setContentView( R.layout.activity_main );

        // Must exist before any DownloadImageTask finishes, since onPostExecute writes into it.
        this.cachedBitmap = new BitmapCache();


        Date date = new Date();
        // Date.toString includes the time to the second, so each creation gets its own tag.
        tag = this.getClass().toString() + date.toString();

        // Only on first creation; after recreation the fragment manager restores the previous
        // screens itself, so none are added again. The checks run in order: a test request in the
        // launch intent, one cached in the notification info, a photo request in the intent or the
        // cache (only for a logged-in user), no profile, a profile without a photo, and finally home.
        if ( savedInstanceState == null ) {
            Profile profile = ProfileManager.sharedProfileManager( this ).getCachedProfile();
            NotificationInfo notificationInfo = NotificationInfoManager.sharedNotificationInfoManager( getApplicationContext() ).getCachedNotifcationInfo();

            // launched from a test request notification
            if ( getIntent().getBooleanExtra( "request_test_received", false ) ) {
                NotificationInfoManager.sharedNotificationInfoManager( getApplicationContext() ).invalidateCachedNotificationInfo();
                scheduledDatetime = (Date) getIntent().getSerializableExtra( "scheduled_datetime" );
                ProfileManager.sharedProfileManager( getApplicationContext() ).setCachedProfileNextTestTime( scheduledDatetime );
                isFromNotification = (Boolean) getIntent().getSerializableExtra( "is_from_notification" );
                requestId = getIntent().getIntExtra( "request_id",-1 );
                RequestManager.sharedRequestManager( getApplicationContext() ).setPendingRequestId( requestId );
                Date nowDateTime = new Date();

                // it's a request for a future date
                if( scheduledDatetime.after(nowDateTime) ) {
                    mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
                    replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false );

                }
                // it's a request for a current scheduled reading
                else {
                    connectDeviceWorkflow();

                }
            }
            // a test request is cached in the notification info
            else if ( notificationInfo.isValid() && notificationInfo.isRequestTestReceived( ) ) {

                Date scheduledDateTime = notificationInfo.getScheduledDateTime();
                ProfileManager.sharedProfileManager( getApplicationContext() ).setCachedProfileNextTestTime( scheduledDateTime );

                requestId = notificationInfo.getRequestId();
                RequestManager.sharedRequestManager( getApplicationContext() ).setPendingRequestId( requestId );

                isFromNotification = notificationInfo.isFromNotification();
                NotificationInfoManager.sharedNotificationInfoManager( getApplicationContext() ).invalidateCachedNotificationInfo();

                Date nowDateTime = new Date();
                // Example: scheduled 10:00, limit 11:00. At 10:30 the reading starts; at 09:59 or
                // 11:01 home is shown.
                if( scheduledDateTime != null ) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(scheduledDateTime );
                    c.add(Calendar.HOUR_OF_DAY,1);
                    Date scheduledDateTimePlusOneHour = c.getTime();

                    // the request is for a future date or has already expired
                    if(( scheduledDateTime.after( nowDateTime ) ) || ( nowDateTime.after( scheduledDateTimePlusOneHour ))) {
                        mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
                        replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false );
                    }
                    // it's a request for a current scheduled reading
                    else {
                        connectDeviceWorkflow();
                    }
                }
                else {

                    showHomeScreen( profile );
                }
            }
            // new photo is requested
            else if ( ( getIntent().getStringExtra( "title" ) != null ) && ( getIntent().getStringExtra( "title" ).equalsIgnoreCase( "New Photo Requested" ) )
                    && UserManager.sharedUserManager( getApplicationContext() ).getIsLoggedIn() ) {

                // we need to get the profile to find out the images_put_url
                mNewPhotoRequested = true;
                getProfileAndShowPhotoUploadFragment();
            }
            // new photo requested from notification info
            else if ( ( notificationInfo.isValid() ) && ( !notificationInfo.isRequestTestReceived() )
                    && UserManager.sharedUserManager( getApplicationContext() ).getIsLoggedIn() ) {

                // we need to get the profile to find out the images_put_url
                mNewPhotoRequested = true;
                getProfileAndShowPhotoUploadFragment();
            }
            else if ( profile == null ) {
                boolean isLoggedIn = UserManager.sharedUserManager( getApplicationContext() ).getIsLoggedIn();
                // if not already logged in, show the invite code screen
                if ( !isLoggedIn ) {

                    // Called even though nobody is logged in, which resets any leftover user state
                    // before invite code entry.
                    UserManager.sharedUserManager( getApplicationContext() ).logout();
                    // Added to the back stack, so the login and account creation screens added
                    // over it can be popped back to it.
                    getSupportFragmentManager().beginTransaction()
                            .add( R.id.activity_main, InviteCodeFragment.newInstance(), "fragment_invite_code" )
                            .addToBackStack( "fragment_invite_code" )
                            .commit();

                } else {
                    // we are logged in, but we have no profile, then we have to re-establish our connection with the server to get back
                    // our profile
                    showSpinner();
                    // Needs a logged-in user, since it reads the user's id. On a null profile it
                    // shows a message and stays on the current screen; on an error it signs out to
                    // the invite code screen.
                    ProfileManager.sharedProfileManager( getApplicationContext() ).getProfileWithUserIdAndCallback( UserManager.sharedUserManager( getApplicationContext() ).getLoggedInUser().getId(), tag, new AsyncCallback() {
                        public void finishedCallback( Object result ) {
                            Profile profile = (Profile) result;
                            if ( profile != null ) {
                                hideSpinner();

                                mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
                                replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);
                            } else {

                                toastTimeout( "Unable to get profile from server. Please start over with a new invite code." );
                                hideSpinner();
                            }
                            Log.d( TAG, "data " + result );
                        }

                        @Override
                        public void errorCallback( String error, Object data ) {
                            hideSpinner();
                            toastTimeout( error );
                            doSignOut();
                        }
                    } );

                }

            } else if ( profile.getImageUrl() == null ) {
                getProfileAndShowPhotoUploadFragment();
            } else {
                // we have a profile with a photo, so show the home screen
                showHomeScreen( profile );
            }
        }

        //Notifications registration workflow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId    = getString(R.string.default_notification_channel_id);
            String channelName  = getString(R.string.default_notification_channel_name);
            String channelDescription = getString(R.string.default_notification_channel_description);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(channelDescription);
            // From 8.0 on the channel, not the notification, gives the sound: the app's own.
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_breathalyzer_1),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The permissions fragment is a shared instance, so this listener must be removed in
        // onDestroy or the finished activity stays referenced.
        GetPermissionsFragment.getInstance().addPermissionsListener( this );

        // One receiver is registered twice, once per action; a single unregisterReceiver in
        // onDestroy removes both.
        LocalBroadcastManager.getInstance( this )
                                                .registerReceiver( mPushNotificationReceiver,
                                                        new IntentFilter( "request_test_received" ) );
        LocalBroadcastManager.getInstance( this )
                .registerReceiver( mPushNotificationReceiver,
                        new IntentFilter( "new_photo_request_received" ) );

        // A missing isNetworkAvailable extra reads as false, which shows the warning.
        LocalBroadcastManager.getInstance( this ).registerReceiver(mNetworkAvailableReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable",false);
                showConnectionWarning( isNetworkAvailable );
            }
        }, new IntentFilter(".Receivers.NetworkAvailable")
        );

        mConnectionStateChangeReceiver = new NetworkStateChangeReceiver();
        // Registered on the application context, and unregistered in onDestroy with the receiver
        // above.
        getApplicationContext().registerReceiver(mConnectionStateChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // The same receiver object holds both system filters; the one unregisterReceiver call in
        // onDestroy removes both registrations.
        getApplicationContext().registerReceiver(mConnectionStateChangeReceiver, new IntentFilter(WIFI_STATE_CHANGE_ACTION));

        mCheckOnReadingsTimer = new Timer();
        // The first upload attempt comes 3 seconds after creation, then every 300,000 ms (5
        // minutes), until onDestroy cancels it. run() executes on the timer's own background
        // thread, not on the main thread.
        mCheckOnReadingsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread, so ReadingManager is called off the main thread
                // here.
                uploadQueuedReadings();
            }
        }, 3000, 300000);
    }

    /**
     * Delegates to ReadingManager, which owns the queue; the timer calls this every five minutes.
     */
    public void uploadQueuedReadings() {
        ReadingManager.sharedReadingManager(getApplicationContext()).uploadQueuedReadings();
    }

    /**
     * Fetches the logged-in user's profile behind the spinner. If it carries an upload link and
     * fragments may be shown, photo upload is added over the current screen; otherwise
     * showHomeScreen decides. On error only a message is shown and the screen is left as it was.
     */
    private void getProfileAndShowPhotoUploadFragment() {
        // we need to get the profile to find out the images_put_url
        ProfileManager.sharedProfileManager( this ).setCachedProfileImageUrl( null );
        NotificationInfoManager.sharedNotificationInfoManager( getApplicationContext() ).invalidateCachedNotificationInfo();
        Date date = new Date();
        // Local tag so this request's label does not collide with the one from onCreate.
        String localTag = this.getClass().toString() + date.toString();
        showSpinner();
        ProfileManager.sharedProfileManager( this ).getProfileWithUserIdAndCallback( UserManager.sharedUserManager( this ).getLoggedInUser().getId(), localTag, new AsyncCallback() {

            @Override
            public void finishedCallback( Object data ) {
                Profile profile = (Profile) data;
                // Checking mCanShowFragments matters because commit() throws IllegalStateException
                // once the activity has saved its state.
                if ( profile.getImagePutUrl() != null && mCanShowFragments ) {
                    hideSpinner();

                    mPhotoUploadFragment = PhotoUploadFragment.newInstance( profile );
                    getSupportFragmentManager().beginTransaction()
                            .add( R.id.activity_main, mPhotoUploadFragment, "photo_upload_fragment" )
                            .commit();
                } else {

                    hideSpinner();
                    showHomeScreen( profile );
                }

            }

            @Override
            public void errorCallback( String error, Object data ) {
                hideSpinner();
                toastTimeout( "Couldn't get your current profile. Please check your internet connection and restart the app." );

            }
        } );
    }

    /**
     * Starts the reading when the next test began within the last hour. A scheduled time outside
     * that hour shows home. With no schedule, a user who never submitted gets the first-test
     * screen and everyone else gets home.
     */
    protected void showHomeScreen( Profile profile ) {

        SharedPreferences sharedPreferences = getSharedPreferences( PROFILE_MANAGER, MODE_PRIVATE );
        // Written by testResultsFragmentFinished; -1 means no reading has been submitted on this
        // device.
        long lastReadingDateTime = sharedPreferences.getLong( READING_LAST_SUBMITTED, -1 );

        Date scheduledDateTime = profile.getNextTestStartDate();
        if( scheduledDateTime != null ) {
            // 60*60*1000 = 3,600,000 ms, one hour after the scheduled start.
            Date latestDateTime = new Date(scheduledDateTime.getTime() + 60*60*1000);
            //check that scheduleDateTime represents current scheduled, not future scheduled reading
            Date now = new Date();
            // Both bounds are strict: at exactly the scheduled instant before(now) is false, so
            // home is shown.
            if (( scheduledDateTime.before( now ) )  &&  ( latestDateTime.after( now ) ) ){
                connectDeviceWorkflow();

            }
            else {
                mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
                replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);
            }
        }
        else if ( lastReadingDateTime == -1 ) {
            // Added on top and never parked while paused, unlike the other branches.
            // commitAllowingStateLoss lets this run while paused.
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.activity_main, TakeFirstTestFragment.newInstance(), "take_first_test_fragmet" )
                    .commitAllowingStateLoss();
        }
        else {
            mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
            replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);
        }

    }


    @Override
    protected void onResume() {

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        mCanShowFragments = true;

        // Keeps the keyboard hidden when the window regains focus, so no fragment's field pops it
        // up on return.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        if ( mBackroundedWhileSubmittingReading ) {
            // if the test results fragment is not there, and the home fragment is, then show it
            if ( ( mTestResultsFragment == null ) ) {
                if ( mHomeScreenFragment != null ) {
                    replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);
                }
                // this was all we knew so just show the home view
                else {
                    mHomeScreenFragment = HomeScreenFragment.newInstance( ProfileManager.sharedProfileManager( this.getApplicationContext() ).getCachedProfile() );
                    replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false );
                    replacementFragment = null;
                    replacementTag = null;
                    backButtonDisabled = false;
                    isFromNotification = false;
                }
            }
            mBackroundedWhileSubmittingReading = false;
        }

        // The parked fragment is committed now that transactions are allowed. The field is not
        // cleared here, so later resumes commit it again until testResultsFragmentFinished or the
        // branch above resets it.
        if ( replacementFragment != null ) {
            replaceActivityMainWithFragment(replacementFragment, replacementTag, false);
            // A parked BAC test is reset, so the blow starts over rather than resuming stale
            // progress.
            if ( replacementFragment instanceof BACTestFragment )
                ( (BACTestFragment) replacementFragment ).reset();
        }

        // start the reading if the app is opened within an hour of a scheduled test
        Profile profile = ProfileManager.sharedProfileManager( this.getApplicationContext() ).getCachedProfile();
        // Uses the same one-hour window as showHomeScreen. connectDeviceWorkflow still reports the
        // pending request each time, but only builds a pre-test screen when none exists.
        if( profile != null) {
            Date scheduledDateTime = profile.getNextTestStartDate();
            if( scheduledDateTime != null ) {
                Date latestDateTime = new Date(scheduledDateTime.getTime() + 60 * 60 * 1000);

                Date now = new Date();
                if (( scheduledDateTime.before( now ) )  &&  ( latestDateTime.after( now ) ) ) {
                    connectDeviceWorkflow();
                }
            }
            else if( mHomeScreenFragment != null )  {
                if ( mHomeScreenVisible ) {
                    refreshHomePageFragment();
                }
            }
        }
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Clearing this first makes every later navigation park its fragment for onResume instead
        // of committing after the state is saved.
        mCanShowFragments = false;
        if ( mTestResultsFragment != null && mTestResultsFragment.isVisible() ) {

            mBackroundedWhileSubmittingReading = true;
        }
        super.onPause();
    }

    @Override
    public void onDestroy () {
        GetPermissionsFragment.getInstance().removePermissionsListener( this );
        super.onDestroy();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mPushNotificationReceiver );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mNetworkAvailableReceiver );
        getApplicationContext().unregisterReceiver( mConnectionStateChangeReceiver );
        mCheckOnReadingsTimer.cancel();
    }


    @Override
    public void connectDeviceWorkflow() {

        backButtonDisabled = false;

        RequestManager.sharedRequestManager(getApplicationContext()).notifyPendingRequestReceived(new AsyncCallback() {
            @Override
            public void finishedCallback(Object data) {
                Log.d(TAG, "pending request marked received");
            }

            @Override
            public void errorCallback(String error, Object data) {
                Log.d( TAG, "pending request FAILED to mark received" );
                toastTimeout(error);
            }
        });

        if ( mPreTestFragment == null ) {
            Date now = new Date();
            // Requires a cached profile; a start time still in the future is passed as null, so
            // the pre-test treats it as unscheduled. For example, at 14:00 a 15:00 schedule gives
            // null.
            Date dateTimeFromProfile = ProfileManager.sharedProfileManager(getApplicationContext()).getCachedProfile().getNextTestStartDate();
            if (dateTimeFromProfile != null && dateTimeFromProfile.after(now)) {
                dateTimeFromProfile = null;
            }
            Log.e(TAG, "scheduleDateTime is :" + dateTimeFromProfile);
            mPreTestFragment = BACPreTestFragment.newInstance(dateTimeFromProfile);
            replaceActivityMainWithFragment(mPreTestFragment, "fragment_bacpretest", false);
        }
    }

    @Override
    public void loggedInWithProfile( Profile profile ) {
        hideSpinner();
        if ( mHomeScreenFragment == null ) {
            mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
        }

        mHomeScreenFragment.updateProfile( profile );
        replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);

    }

    @Override
    public void forgotAccountInfo() {

        AlertDialog.Builder alert = new AlertDialog.Builder( MainActivity.this );
        final EditText input = new EditText( this );
        alert.setTitle( R.string.resetpw_alert_title );
        alert.setMessage( R.string.resetpw_alert_message );
        alert.setView( input );
        alert.setPositiveButton( "Submit", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                String email = input.getText().toString();

                if ( !TextUtils.isEmpty( email ) ) {
                    UserManager.sharedUserManager( getApplicationContext() ).retrievePasswordWithEmailWithCallback( email, new AsyncCallback() {
                        public void finishedCallback( Object data ) {

                            String text = getString( R.string.resetpw_toast_success );
                            Toast toast = Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG );
                            toast.show();

                        }

                        public void errorCallback( String error, Object data ) {
                            String text = getString( R.string.resetpw_toast_notfound );
                            Toast toast = Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG );
                            toast.show();
                        }
                    } );
                } else {
                    String text = getString( R.string.resetpw_toast_noinput );
                    Toast toast = Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG );
                    toast.show();
                }
                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService( Context.INPUT_METHOD_SERVICE );
                inputManager.hideSoftInputFromWindow( input.getWindowToken(), 0 );
            }
        } );

        alert.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService( Context.INPUT_METHOD_SERVICE );
                inputManager.hideSoftInputFromWindow( input.getWindowToken(), 0 );

                dialog.cancel();

            }
        } );
        alert.show();
    }

    @Override
    public void inviteCodeEnteredForUser( User user ) {
        // The user successfully entered the invite code so now show them the screen to create their
        // account

        mCreateAccountFragment = null;
        mCreateAccountFragment = CreateAccountFragment.newInstance( user );
        getSupportFragmentManager().beginTransaction()
                .add( R.id.activity_main, mCreateAccountFragment, "fragment_create_account" )
                .addToBackStack( "fragment_create_account" )
                .commit();

    }

    @Override
    public void learnMorePressed() {
        // open the FAQ page in a browser
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( Uri.parse( FAQURL ) );
        startActivity( intent );
    }

    @Override
    public void loginPressed() {
        // show the login screen

        mLoginFragment = LoginFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add( R.id.activity_main, mLoginFragment, "login_fragment" )
                .addToBackStack( "login_fragment" )
                .commit();

    }

    @Override
    public void accountCreatedForProfile(Profile profile) {
        // hide the spinner of input code sending
        hideSpinner();
        // The first-test screen is layered over the current one, outside the back stack.
        // commitAllowingStateLoss lets an answer that arrives while paused show it.
        getSupportFragmentManager().beginTransaction()
                .add( R.id.activity_main, TakeFirstTestFragment.newInstance(), "take_first_test_fragmet" )
                .commitAllowingStateLoss();
    }

    @Override
    public void takeUserPhoto(Profile profile) {
        mPhotoUploadFragment = PhotoUploadFragment.newInstance(profile);
        // commitAllowingStateLoss lets an answer that arrives while paused show it.
        getSupportFragmentManager().beginTransaction()
                .add( R.id.activity_main, mPhotoUploadFragment, "photo_upload_fragment" )
                .commitAllowingStateLoss();
    }


    @Override
    public void testResultsFragmentFinished() {
        readingInProgress = false;

        mPreTestFragment = null;
        mTakeTestFragment = null;
        mTestResultsFragment = null;
        mHomeScreenFragment = null;

        Profile profile = ProfileManager.sharedProfileManager( this.getApplicationContext() ).getCachedProfile();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(FcmTokenService.NOTIFICATION_ID);
        // Without clearing this, the one-hour checks in onResume and showHomeScreen would start
        // the same reading again.
        ProfileManager.sharedProfileManager( this.getApplicationContext() ).setCachedProfileNextTestTime( null );

        mLastTestSubmittedDate = new Date();


        SharedPreferences sharedPreferences = getSharedPreferences( PROFILE_MANAGER, MODE_PRIVATE );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong( READING_LAST_SUBMITTED, mLastTestSubmittedDate.getTime() );
        // commit() writes synchronously, so firstTestForAccountCreation sees the new time at once.
        editor.commit();

        // If the app was backgrounded on the results screen, onResume shows home instead, because
        // mTestResultsFragment is now null.
        if( !mBackroundedWhileSubmittingReading ) {
            mHomeScreenFragment = HomeScreenFragment.newInstance( profile );
            replaceActivityMainWithFragment(mHomeScreenFragment, "home_screen_fragment", false);
        }

        // Also drops any parked fragment so the next resume does not bring back a reading screen.
        replacementFragment = null;
        replacementTag = null;
        backButtonDisabled = false;
        isFromNotification = false;


    }

    @Override
    public void onBackPressed() {
        if ( backButtonDisabled )
            return;

        int count = getSupportFragmentManager().getBackStackEntryCount();

        if ( ( mLoginFragment != null ) && ( mLoginFragment.isVisible() ) ) {

            super.onBackPressed();
            return;
        }

        if ( ( mCreateAccountFragment != null ) && ( mCreateAccountFragment.isVisible() ) ) {

            super.onBackPressed();
            return;
        }
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        Profile profile = ProfileManager.sharedProfileManager( this ).getCachedProfile();



        if ( profile != null ) {
            Date now = new Date();

            boolean isInsideUserWindow =  false;
            boolean isInsideUserTestWindow =  false;

            Date scheduledDateTime = ProfileManager.sharedProfileManager( this ).getCachedProfile().getNextTestStartDate();
            if ( scheduledDateTime != null ) {

                // The window here is 15 minutes, not the hour used elsewhere. Example for a 10:00
                // schedule: isInsideUserWindow is true any time before 10:15, and
                // isInsideUserTestWindow only between 10:00 and 10:15.
                Date latestDateTime = new Date(scheduledDateTime.getTime() + 15*60*1000);
                isInsideUserWindow =  ( latestDateTime.after( now ) );
                isInsideUserTestWindow =  ( ( now.after( scheduledDateTime ) ) && ( latestDateTime.after( now ) ) );

            }
            // With both a test and an edit-account reference set, back only refreshes the home
            // view and forgets the test fragment; nothing is removed.
            if( ( mTakeTestFragment != null ) && (mEditAccountFragment != null )){
                if (mHomeScreenFragment != null) {
                    mHomeScreenFragment.updateView(mHomeScreenFragment.getView());
                }
                mTakeTestFragment = null;
            }

            else if ( ( mEditAccountFragment != null ) && ( mEditAccountFragment.isVisible() ) ) {
                getSupportFragmentManager().beginTransaction().remove( mEditAccountFragment ).commit();
                mEditAccountFragment = null;
                refreshHomePageFragment();
            }

            else if ( ( mTakeTestFragment != null ) ) {
                // the reading can't be left while inside the test window
                if ( mTakeTestFragment.isVisible() && !isInsideUserWindow ) {
                    mTakeTestFragment.onBackPressed();
                    RenbeTecCallbackHandler.sharedRenbeTecHandler().setRenbeTecStatusListener( null );

                    mTakeTestFragment.cancelReading();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove( mTakeTestFragment );
                    // The pre-test screen is dropped in the same transaction only outside the test
                    // window and while home is visible.
                    if(mPreTestFragment!=null && !isInsideUserTestWindow && mHomeScreenFragment != null && mHomeScreenFragment.isVisible()){
                        transaction.remove( mPreTestFragment );
                        mPreTestFragment = null;
                    }
                    transaction.commit();
                    mTakeTestFragment = null;
                }
            }


            else if ( ( mPreTestFragment != null ) && ( mPreTestFragment.isVisible() ) ) {
                //if preTestFragmentView is open
                if ( mPreTestFragment.canGoBack() && !isInsideUserTestWindow ) {
                    this.mPreTestFragment.onBackPressed();
                    cancelPreTestFragment();
                }
                return;
            }

            else if ( ( mHomeScreenFragment != null ) && ( mHomeScreenFragment.isVisible() ) ) {
                // if home screen is open
                return;
            }

            else if ( ( mPhotoUploadFragment != null ) && ( mPhotoUploadFragment.isVisible() ) ) {

                return;
            }


        } else {
            // we still need to create an account or we are in the login process

            if ( ( mCreateAccountFragment != null ) && ( mCreateAccountFragment.isVisible() ) ) {
                super.onBackPressed();

            }

            // cancelling the log in process
            else if ( ( mLoginFragment != null ) && ( mLoginFragment.isVisible() ) ) {
                super.onBackPressed();

            } else if ( ( mInviteCodeFragment != null ) && ( mInviteCodeFragment.isVisible() ) ) {
                return;
            }

        }

    }

    /**
     * Clears the user, the cached profile and the bitmap cache, then replaces the whole container
     * with invite code entry. There is no back stack entry, so back cannot return to the signed-in
     * screens.
     */
    public void doSignOut() {

        UserManager.sharedUserManager( this ).logout();
        ProfileManager.sharedProfileManager( this ).invalidateCachedProfile();
        this.cachedBitmap.bitmap = null;
        this.cachedBitmap.key = null;
        if ( mHomeScreenFragment != null ) {
            mHomeScreenFragment = null;
        }

        if ( mInviteCodeFragment == null )
            mInviteCodeFragment = InviteCodeFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace( R.id.activity_main, mInviteCodeFragment ).commit();

        if ( mEditAccountFragment != null ) {

            mEditAccountFragment = null;
        }

    }

    /**
     * Builds a fresh pre-test screen over the current one. Unlike connectDeviceWorkflow, it passes
     * the cached start time even when that time is in the future.
     */
    public void resumePreTestFragment() {

        mPreTestFragment = null;
        mTakeTestFragment = null;

        mPreTestFragment = BACPreTestFragment.newInstance( ProfileManager.sharedProfileManager( this.getApplicationContext() ).getCachedProfile().getNextTestStartDate() );
        getSupportFragmentManager().beginTransaction().add( R.id.activity_main, mPreTestFragment, "fragment_bacpretest" ).commit();
    }

    // called from pre test fragment
    @Override
    public void cancelPreTestFragment() {
        getSupportFragmentManager().beginTransaction().remove( mPreTestFragment ).commit();
        mPreTestFragment = null;
        readingInProgress = false;

        refreshHomePageFragment();
    }

    /**
     * Rebuilds home from the cached profile and drops every screen on the back stack. It does
     * nothing while paused, so the caller's screen stays as it is until something else navigates.
     */
    public void refreshHomePageFragment() {

        if( !mCanShowFragments ){
            return;
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including the invite code,
        // login and account creation screens. The pop runs later, in order with the commits below.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if(mHomeScreenFragment != null) {
            getSupportFragmentManager().beginTransaction().remove( mHomeScreenFragment ).commit();
        }

        mHomeScreenFragment = null;

        mHomeScreenFragment = HomeScreenFragment.newInstance( ProfileManager.sharedProfileManager( MainActivity.this.getApplicationContext() ).getCachedProfile() );
        readingInProgress = false;

        getSupportFragmentManager().beginTransaction().add( R.id.activity_main, mHomeScreenFragment, "home_screen_fragment" ).commit();

    }

    @Override
    public void finishedConnectionInPreTestFragment() {
        // second stage goes into reading flow here
        FragmentManager.enableDebugLogging( true );
        this.readingInProgress = true;
        String deviceId = RenbeTecCallbackHandler.sharedRenbeTecHandler().getConnectedDeviceName();
        mTakeTestFragment = null;

        mTakeTestFragment = BACTestFragment.newInstance( deviceId );
        Log.d(TAG, "finishedConnectionInPreTestFragment!!");
        if (mTakeTestFragment.isVisible()){
            Log.d(TAG, "TakeTestFragment is visible");
            return ;
        }
        replaceActivityMainWithFragment(mTakeTestFragment, "fragment_bactest", false );
        backButtonDisabled = true;

    }

    /**
     * Shared navigation step. While allowed, it replaces the container's content, adds a back
     * stack entry only when animated is true (every call in this class passes false), commits, and
     * updates the screen flags. While paused, only the most recent fragment is kept for onResume.
     */
    private void replaceActivityMainWithFragment(Fragment fragment, String tag, boolean animated) {
        if(fragment == null) {
            return;
        }
        if ( mCanShowFragments ) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_main, fragment,tag );
            if( animated ) {
                transaction.addToBackStack( fragment.getTag() );
            }

            transaction.commit();
            // Flag rules: home sets visible and clears reading; pre-test clears both; anything
            // else clears visible; test and results then set reading.
            if( fragment instanceof HomeScreenFragment ) {
                mHomeScreenVisible = true;
                readingInProgress = false;
            }
            else if( fragment instanceof BACPreTestFragment) {

                readingInProgress = false;
                mHomeScreenVisible = false;
            }
            else {
                mHomeScreenVisible = false;
            }
            if( fragment instanceof BACTestFragment || fragment instanceof TestResultsFragment ) {
                readingInProgress = true;
            }

            // The warning banner belongs to the activity layout, so it is refreshed after every
            // screen change.
            showConnectionWarning( isInternetOn() );
        } else {
            // remember the fragment and show it on the next resume
            replacementFragment = fragment;
            replacementTag = tag;
        }
    }

    @Override
    public void removeBACTestFragment() {
        mTakeTestFragment = null;
        mPreTestFragment = null;
        connectDeviceWorkflow();
    }

    @Override
    public void showResultsFragment(float bac, String alcoholUnit, int sliderSelection, int reading_id, String reading_label, String reading_desc ) {

        mTestResultsFragment = null;
        mTestResultsFragment = TestResultsFragment.newInstance( bac, alcoholUnit,sliderSelection,reading_id, reading_label, reading_desc );
        replaceActivityMainWithFragment(mTestResultsFragment, "test_result_fragment", false);

    }


    @Override
    public void timeExpiredInPreTestFragment() {

    }

    /**
     * Does nothing when no test screen exists.
     */
    public void resetBlowTimer() {
        if ( mTakeTestFragment != null )
            mTakeTestFragment.resetViewAndProgressTimers();
    }

    /**
     * Frame 3 skips the stack-walking frames and showSpinner itself, so the log names the caller
     * on Android's runtime. activity_super must be a RelativeLayout.
     */
    public void showSpinner() {
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        Log.d(TAG, "ShowSpinner! " + methodName);
        addSpinnerView(findViewById( R.id.activity_super ));
    }

    public void hideSpinner() {
        Log.d(TAG, "hideActivitySpinner: ");
        removeSpinnerView(findViewById( R.id.activity_super ));
    }

    // ids of the spinner overlay views, falling back to fixed ids when the resources don't define them
    private static int getSpinnerBlackViewId( Context context ) {
        // getIdentifier returns 0 when the resources define no such id, and then the fixed
        // fallback id is used.
        int id = context.getResources().getIdentifier( "spinnerBlack", "id", context.getPackageName() );
        return id == 0 ? 101 : id;
    }

    private static int getSpinnerProgressViewId( Context context ) {
        int id = context.getResources().getIdentifier( "spinnerProgress", "id", context.getPackageName() );
        return id == 0 ? 102 : id;
    }

    /**
     * Adds a dimmed overlay and a centred spinner to the layout, but only when neither is present;
     * a second call while shown only logs an error.
     */
    public static void addSpinnerView( RelativeLayout layout ) {
        int blackViewId = getSpinnerBlackViewId( layout.getContext() );
        int progressViewId = getSpinnerProgressViewId( layout.getContext() );
        View progressView = layout.findViewById( progressViewId );
        View blackView = layout.findViewById( blackViewId );
        if ( progressView == null && blackView == null ) {
            // dimmed background covering the layout that swallows all touches
            View background = new View( layout.getContext() );
            background.setId( blackViewId );
            // Black with alpha 102 of 255, about 40% opaque.
            background.setBackgroundColor( Color.argb( 102, 0, 0, 0 ) );
            layout.addView( background );
            ViewGroup.LayoutParams backgroundParams = background.getLayoutParams();
            // Uses the layout's current pixel size, which is 0 before the first layout pass.
            backgroundParams.width = layout.getWidth();
            backgroundParams.height = layout.getHeight();
            background.setLayoutParams( backgroundParams );
            // Returning true consumes every touch, so views under the overlay cannot be used while
            // it shows.
            background.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch( View view, MotionEvent event ) {
                    return true;
                }
            } );

            // centered spinner
            SpinnerView spinner = new SpinnerView( layout.getContext() );
            spinner.setId( progressViewId );
            layout.addView( spinner );
            RelativeLayout.LayoutParams spinnerParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
            spinnerParams.addRule( RelativeLayout.CENTER_IN_PARENT );
            spinnerParams.height = spinnerParams.width = (int) Conversions.convertDpToPixel( 96.0f, layout.getContext() );
            spinner.setLayoutParams( spinnerParams );
            spinner.startSpinnerAnimation();
            return;
        }
        Log.e( "ResultLifecycle", "Tried to add spinner twice." );
    }

    /**
     * Removes whichever overlay views exist, looked up by the same ids; a missing one only
     * produces a debug log.
     */
    public static void removeSpinnerView( RelativeLayout layout ) {
        int blackViewId = getSpinnerBlackViewId( layout.getContext() );
        View progressView = layout.findViewById( getSpinnerProgressViewId( layout.getContext() ) );
        View blackView = layout.findViewById( blackViewId );
        if ( progressView != null ) {
            progressView.setVisibility( View.GONE );
            layout.removeView( progressView );
        } else {
            Log.d( "Utils", "Spinner was null" );
        }
        if ( blackView != null ) {
            blackView.setVisibility( View.GONE );
            layout.removeView( blackView );
        } else {
            Log.d( "Utils", "Spinner background was null" );
        }
    }

    public boolean isImageDownloaded() {
        return isImageDownloaded;
    }

    public void setImageDownloaded(boolean imageDownloaded) {
        isImageDownloaded = imageDownloaded;
    }

    /**
     * Hides any spinner first, so an error message never leaves the screen blocked.
     */
    public void toastTimeout( String message ) {
        hideSpinner();
        Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG );
        toast.setGravity( Gravity.CENTER, 0, 0 );
        toast.show();

    }

    /**
     * Always reports false.
     */
    public boolean isCameraInUse() {
        return false;
    }

    public boolean isInternetOn() {
        return Util.isInternetOn( this );
    }


    @Override
    public void cancelledLogin() {
        // Cancel closes the login screen (added with the back stack), back to the invite code screen.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void renbetecInfoActivityEnded() {
        Log.d(TAG, "Info activity (Terms of use, privacy policy) ended ");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "onFragmentInteraction " + uri);
    }

    @Override
    public void allPermissionsGranted() {

    }

    @Override
    public void permissionsProblem(boolean isProblem) {
        if( isProblem ) {
            if( !mShowingPermissionsFragment ) {
                mShowingPermissionsFragment = true;
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main, GetPermissionsFragment.getInstance(), "get_permissions_fragment")
                        .commitAllowingStateLoss();
            }
        } else {
            mShowingPermissionsFragment = false;
            Fragment permissionsFragment = getSupportFragmentManager().findFragmentByTag( "get_permissions_fragment" );
            if( permissionsFragment != null ) {
                getSupportFragmentManager().beginTransaction()
                        .remove( permissionsFragment )
                        .commitAllowingStateLoss();
            }
        }
    }
    @Override
    public void photoCaptured() {
        // After a requested new photo, home is rebuilt and the flag cleared. Otherwise the capture
        // goes to account creation while it is still added, or on to the first-test screen.
        if( mNewPhotoRequested ) {
            mHomeScreenFragment = HomeScreenFragment.newInstance( ProfileManager.sharedProfileManager( MainActivity.this.getApplicationContext() ).getCachedProfile() );
            replaceActivityMainWithFragment( mHomeScreenFragment, "home_screen_fragment", false );
            // While paused, the replace above is parked for onResume and this call returns at
            // once; otherwise it rebuilds home again and clears the back stack.
            refreshHomePageFragment();
            mNewPhotoRequested = false;
        }
        else if(mCreateAccountFragment != null && mCreateAccountFragment.isAdded()) {
            mCreateAccountFragment.photoCaptured();
        } else {
            accountCreatedForProfile( ProfileManager.sharedProfileManager( MainActivity.this ).getCachedProfile());
        }
    }

    /**
     * Creates the photo upload screen if it is missing and fragments may be shown, then forwards
     * the percentage; while paused with no screen, the update is dropped.
     */
    public void showPhotoUploadProgress(int progress) {
        if(mPhotoUploadFragment == null && mCanShowFragments) {
            mPhotoUploadFragment = PhotoUploadFragment.newInstance( ProfileManager.sharedProfileManager( MainActivity.this ).getCachedProfile() );
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.activity_main, mPhotoUploadFragment, "photo_upload_fragment" )
                    .commit();
        }
        if(mPhotoUploadFragment != null){
            mPhotoUploadFragment.showPercentageUploaded(progress);
        }
    }

    @Override
    public Boolean checkIfNewPhotoRequested() {
        return mNewPhotoRequested;
    }

    @Override
    public void sendCustomLogEventsToFirebase(Bundle exceptionBundle) {
        mFireBaseAnalytics.logEvent("custom_photo_upload_log_crash",exceptionBundle);
        throw new RuntimeException("photo upload crash");
    }

    @Override
    public void photoCaptureFailed() {
        if (mPhotoUploadFragment != null) {
            mPhotoUploadFragment.showPhotoUploadErrorMessageAndRetryButton();
        }
    }

    @Override
    public void retryPhotoCapture() {
        getProfileAndShowPhotoUploadFragment();
    }

    /**
     * True until testResultsFragmentFinished first stores a submission time.
     */
    public boolean firstTestForAccountCreation() {
        SharedPreferences sharedPreferences = getSharedPreferences( PROFILE_MANAGER, MODE_PRIVATE );
        long lastSubmitted = sharedPreferences.getLong(READING_LAST_SUBMITTED, -1);
        return lastSubmitted == -1;
    }

    @Override
    public void getPutLinkFailed() {
        toastTimeout ( "Unable to get valid upload link. Please check your connection and try again later." );
        getProfileAndShowPhotoUploadFragment();
    }

    /**
     * True while a reading that came from a notification is in progress; cleared when it finishes.
     */
    public boolean isFromNotification() {
        return isFromNotification;
    }
}
