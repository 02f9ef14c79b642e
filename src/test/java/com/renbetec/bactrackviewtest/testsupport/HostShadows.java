package com.renbetec.bactrackviewtest.testsupport;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.MediaRecorder;
import android.os.Handler;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part that Robolectric lacks: a camera session that keeps a still capture's callback (so a
 * test can complete it as the camera would) and takes abortCaptures, and a recorder that writes the
 * MP4 a phone's recorder would have written. Use with @Config(shadows = {...}).
 */
public final class HostShadows {
    private HostShadows() {
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        public static CameraCaptureSession lastSession;
        public static CaptureRequest lastRequest;
        public static CameraCaptureSession.CaptureCallback lastCallback;
        public static Handler lastHandler;

        @RealObject
        private CameraCaptureSessionImpl mRealSession;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastSession = mRealSession;
            lastRequest = request;
            lastCallback = callback;
            lastHandler = handler;
            return 1;
        }

        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        protected void stopRepeating() {
        }

        /** The camera finishes the still capture: its callback runs on the session's handler. */
        public static void completeCapture() {
            final CameraCaptureSession.CaptureCallback callback = lastCallback;
            lastHandler.post(() -> callback.onCaptureCompleted(lastSession, lastRequest, null));
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /** First sample delta of the written track; over 10000 the results screen repairs it. */
        public static long firstSampleMillis = 20000;

        @Implementation
        protected void stop() {
            super.stop();
            try {
                TextTrackImpl track = new TextTrackImpl();
                track.getSubs().add(new TextTrackImpl.Line(0, firstSampleMillis, "blow"));
                track.getSubs().add(new TextTrackImpl.Line(firstSampleMillis, firstSampleMillis + 1000, "done"));
                Movie movie = new Movie();
                movie.addTrack(track);
                Container container = new DefaultMp4Builder().build(movie);
                try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                    container.writeContainer(out.getChannel());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
