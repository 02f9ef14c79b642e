/*
 * Shows the result of a breath test and finishes the test flow. onViewCreated reads the arguments
 * from newInstance, disconnects the device through the shared RenbeTecCallbackHandler, and repairs
 * the recorded MP4 in place. It then starts GPS and network location updates and clicks the Done
 * button in code, which saves one Reading and calls MainActivity.testResultsFragmentFinished. The
 * Done click and the first location update share the haveSavedReading flag, so only one of them
 * saves. Location updates stop on the first fix or on detach.
 */
package com.renbetec.bactrackviewtest.fragments;

import WellaFen.Exceptions.BluetoothLENotSupportedException;
import WellaFen.Exceptions.BluetoothNotEnabledException;
import WellaFen.Exceptions.LocationServicesNotEnabledException;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.renbetec.bactrackviewtest.R;
import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.models.RenbeTecCallbackHandler;
import com.renbetec.bactrackviewtest.models.NotificationInfoManager;
import com.renbetec.bactrackviewtest.models.Profile;
import com.renbetec.bactrackviewtest.models.ProfileManager;
import com.renbetec.bactrackviewtest.models.Reading;
import com.renbetec.bactrackviewtest.models.ReadingManager;
import com.renbetec.bactrackviewtest.models.RequestManager;
import com.renbetec.bactrackviewtest.readingFlow.fragments.BACTestFragment;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class TestResultsFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for the arguments Bundle that newInstance fills.
     */
    private static final String ARG_BAC_RESULT = "renbetec.bac_result";
    private static final String ARG_DEVICE_TYPE = "renbetec.device_type";
    private static final String ARG_DEVICE_ID = "renbetec.device_id";
    private static final String ARG_OUTPUT_FILE = "renbetec.output_file";
    private static final String ARG_TEXTURE_VIEW_WIDTH = "renbetec.texture_view_width";
    private static final String ARG_TEXTURE_VIEW_HEIGHT = "renbetec.texture_view_height";

    private static final int LOCATION_REFRESH_TIME = 5000; //ms
    private static final int LOCATION_REFRESH_DISTANCE = 10; // meters

    private static final String TAG = "TestResultsFragment";
    private float mBacLevel;
    private String mDeviceType;
    private String mDeviceID;
    private String mOutputFileString;
    /**
     * Set only when repairVideoIfNeeded finds a track to change and rebuilds the movie. Otherwise
     * it stays null.
     */
    private Container mOutputContainer;

    private MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private ImageView mImageView;
    private Button mDoneButton;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Starts as the passive provider's last known fix, which may be null, and is replaced by the
     * first GPS or network update. Its value when saveReadingIfNeeded runs is stored in the
     * Reading.
     */
    private Location mLocation;



    private OnFragmentInteractionListener mListener;

    /**
     * Set before anything is saved, so one fragment instance stores at most one Reading, whichever
     * of the Done click or the location callback comes first.
     */
    private boolean haveSavedReading = false;

    public TestResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TestResultsFragment.
     */
    public static TestResultsFragment newInstance(float bacResult, String outputFile, int textureViewWidth, int textureViewHeight, String deviceType, String deviceID) {
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_BAC_RESULT, bacResult);
        args.putString(ARG_DEVICE_TYPE, deviceType);
        args.putString(ARG_DEVICE_ID, deviceID);
        args.putString(ARG_OUTPUT_FILE, outputFile);
        args.putInt(ARG_TEXTURE_VIEW_HEIGHT, textureViewHeight);
        args.putInt(ARG_TEXTURE_VIEW_WIDTH, textureViewWidth);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bacresults, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs the fragment to have been built by newInstance; without arguments getArguments()
        // returns null and these calls throw.
        mOutputFileString = getArguments().getString(ARG_OUTPUT_FILE);
        mBacLevel = getArguments().getFloat(ARG_BAC_RESULT);
        mDeviceID = getArguments().getString(ARG_DEVICE_ID);
        mDeviceType = getArguments().getString(ARG_DEVICE_TYPE);

        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        time.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat date = new SimpleDateFormat("MMMM, yyyy");
        date.setTimeZone(TimeZone.getDefault());


        try {
            // Each of the three exceptions is only printed, so the results screen carries on even
            // when the device cannot be reached.
            RenbeTecCallbackHandler.sharedRenbeTecHandler().getWellaFen(getActivity()).disconnect();
            Log.d(TAG, "RenbeTec stop scanning");
        } catch (LocationServicesNotEnabledException e) {
            e.printStackTrace();
        } catch (BluetoothLENotSupportedException e) {
            e.printStackTrace();
        } catch (BluetoothNotEnabledException e) {
            e.printStackTrace();
        }

        // Runs on the calling thread before the save. If a repair happens, the fixed file is
        // renamed back to mOutputFileString, so the Reading's path stays valid.
        repairVideoIfNeeded();

        RenbeTecCallbackHandler.sharedRenbeTecHandler().setRenbeTecStatusListener(null);

        mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // On the first fix the listener keeps the location, removes itself from both providers and
        // asks for a save. The save returns at once if Done has already saved.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "LocationChanged " + location);
                mLocation = location;
                cancelLocationCallbacks();
                saveReadingIfNeeded();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "Location " + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "Location " + provider);

            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "Location " + provider);

            }
        };

        // permission check; the result is not acted on
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }

        // A minimum time and distance of 0 report every update, and both providers share one
        // listener. Whichever provider reports first ends the updates for both.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        Log.d(TAG, "mLocation: " + mLocation);



        mDoneButton = (Button) view.findViewById(R.id.test_results_done_button);
        mDoneButton.setText("Saving Result");
        mDoneButton.setOnClickListener(this);

        Log.d(TAG, "mOutputFile " + mOutputFileString );


        // performClick runs onClick right away, so the reading is saved now with whatever
        // mLocation holds, possibly the passive fix or null. A later location update only meets
        // the haveSavedReading guard.
        mDoneButton.performClick();
    }

    private void cancelLocationCallbacks(){
        mLocationManager.removeUpdates(mLocationListener);

    }


    private void saveReadingIfNeeded() {
        if (haveSavedReading) return;
        haveSavedReading = true;

        // The request id is read here and saved with the reading by saveReadingAndRequestId.
        int requestId = RequestManager.sharedRequestManager(getContext().getApplicationContext()).getPendingRequestId();

        // invalidate any handled notifications
        NotificationInfoManager.sharedNotificationInfoManager(getContext()).invalidateCachedNotificationInfo();


        // create a reading with this data
        Profile profile = ProfileManager.sharedProfileManager(getContext().getApplicationContext()).getCachedProfile();
        // A new upper-case random UUID for each saved reading.
        String captureUUID = UUID.randomUUID().toString().toUpperCase();
        Reading newReading = new Reading(-1, profile.getId(), mBacLevel, mLocation, new Date(), TimeZone.getDefault(), mOutputFileString, false, mDeviceType, mDeviceID, captureUUID);


        // save our new reading
        ReadingManager.sharedReadingManager(getContext().getApplicationContext()).saveReadingAndRequestId(newReading, requestId);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public final void onAttach(Activity activity){
        super.onAttach(activity);
        // Below API 23 the listener is also taken through this Activity overload. From API 23 on,
        // only onAttach(Context) sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the reference so the detached activity is not kept, and stop the location updates
        // that no fix has ended yet.
        mListener = null;
        // mLocationManager is null if the fragment detaches before onViewCreated has run.
        if (mLocationManager != null) {
            cancelLocationCallbacks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getActivity() != null) {
            // Locks the screen to portrait on every resume, not only the first.
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mDoneButton) {
            // The cast needs the host to be MainActivity; any other host throws ClassCastException
            // here.
            MainActivity mainActivity = (MainActivity)getActivity();

            saveReadingIfNeeded();


            // call into the main activity to finish the flow
            mainActivity.testResultsFragmentFinished();
        }
}

    /**
     * Puts a new BACTestFragment for the connected device name into this fragment's own container
     * id.
     */
    private void retakeTestFragment() {
        BACTestFragment fragment = BACTestFragment.newInstance(RenbeTecCallbackHandler.sharedRenbeTecHandler().getConnectedDeviceName());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment);
        transaction.commit();
    }

    /**
     * Implemented by activities that contain this fragment to be told
     * when the test results flow has finished.
     */
    public interface OnFragmentInteractionListener {
        void testResultsFragmentFinished();
    }

    /**
     * Does nothing when the path is null or the file does not exist. Whether the delete worked is
     * only printed.
     */
    public void deleteVideo(){
        if(mOutputFileString != null){
            File oldFile = new File(mOutputFileString);
            if (oldFile.exists()) {
                if (oldFile.delete()) {
                    System.out.println("file Deleted :" + mOutputFileString);
                } else {
                    System.out.println("file not Deleted :" + mOutputFileString);
                }
            }
        }
    }

    /**
     * If the first time-to-sample delta of any track exceeds 10000, it is set to 3000 and the MP4
     * is rewritten at the same path. For example, a first delta of 48000 becomes 3000 and later
     * entries stay as they are. If the file cannot be opened, parsed or rewritten, the video is
     * dropped and the user is told.
     */
    private void repairVideoIfNeeded() {
        FileDataSourceImpl sourceVideoChannel;


        // open the video
        try {
            sourceVideoChannel = new FileDataSourceImpl(mOutputFileString);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cancelVideoUpload();
            return;
        }

        IsoFile isoFile = null;

        try {
            isoFile = new IsoFile(sourceVideoChannel);
        } catch (IOException e) {
            e.printStackTrace();
            cancelVideoUpload();
            return;
        }

        // The first time-to-sample entry of every track is checked. A track whose entry list is
        // empty makes get(0) throw.
        List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(TrackBox.class);
        Boolean needToFixAudio = false;
        for (TrackBox trackBox : trackBoxes) {
            TimeToSampleBox.Entry firstEntry = trackBox.getMediaBox().getMediaInformationBox().getSampleTableBox().getTimeToSampleBox().getEntries().get(0);
            if (firstEntry.getDelta() > 10000) {
                needToFixAudio = true;
                firstEntry.setDelta(3000);
            }
        }

        // nothing to repair
        if (!needToFixAudio) {
            return;
        }

        // Once any track has changed, every track is rebuilt from the parsed boxes, changed or
        // not. Each is named by the source string and its track id.
        Movie movie = new Movie();
        for (TrackBox trackBox : trackBoxes) {
            movie.addTrack(new Mp4TrackImpl(sourceVideoChannel.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
        }
        // Copies the movie header matrix so the rebuilt file keeps the same display transform.
        movie.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());



        mOutputContainer = new DefaultMp4Builder().build(movie);

        FileChannel outputChannel = null;

        // Temporary output beside the original: a path ending in "clip.mp4" is written as
        // "clip.mp4.mp4".
        String fixedMp4VideoFile = mOutputFileString + ".mp4";

        // cleanup the old video
        deleteVideo();

        try {
            outputChannel = new RandomAccessFile(fixedMp4VideoFile , "rw").getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cancelVideoUpload();
            return;
        }

        // A failed write drops the video, as a failed open or parse does, rather than renaming a
        // partly written file over the recording.
        try {
            mOutputContainer.writeContainer(outputChannel);
            outputChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                outputChannel.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            new File(fixedMp4VideoFile).delete();
            cancelVideoUpload();
            return;
        }

        Log.d(TAG, "Finished correcting raw video");

        File source = new File(fixedMp4VideoFile);
        File target = new File(mOutputFileString);

        // The result of renameTo is not checked, so a failed rename leaves the repaired video
        // under the ".mp4" name.
        source.renameTo(target);

    }

    /**
     * Deletes the recording and shows a toast through MainActivity. The Reading saved later still
     * carries mOutputFileString even though the file is gone.
     */
    private void cancelVideoUpload() {
        // cleanup the old video
        deleteVideo();

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.toastTimeout("There was a problem recording video. Please try again. You may need to restart the app.");

    }

}
