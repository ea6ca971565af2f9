// Stand-in for the system's screen-capture consent (Robolectric has no MediaProjection service):
// grant() is the result Intent the consent screen gives when the user allows capture, holding a
// projection binder under MediaProjectionManager.EXTRA_MEDIA_PROJECTION. The binder keeps the
// callbacks registered on it and tells them when the projection is stopped.
package tv.shou.rec.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class ScreenCaptureConsent {

    private ScreenCaptureConsent() {
    }

    public static Intent grant() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection().asBinder());
        return data;
    }

    public static final class Projection extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        private ActivityOptions.LaunchCookie launchCookie;
        private int taskId = -1;

        @Override
        public void start(IMediaProjectionCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void stop() throws RemoteException {
            // Callbacks are told onStop but stay registered, and the binder keeps answering as
            // before, whereas the system service ends the projection when it is stopped.
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        /**
         * Flags pass through unchanged here, whereas the system service adjusts them for the
         * projection's type before the virtual display is made.
         */
        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return launchCookie;
        }

        @Override
        public int getTaskId() {
            return taskId;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
            launchCookie = cookie;
        }

        @Override
        public void setTaskId(int id) {
            taskId = id;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
