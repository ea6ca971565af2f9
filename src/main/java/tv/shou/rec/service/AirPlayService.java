/*
 * Bound service that keeps AirPlay discovery and a local HTTP server running on its own background
 * thread. Lifecycle callbacks only post numbered messages to a handler on that thread, and
 * handleMessage does the work in queue order: creation starts the server and discovery, a refresh
 * intent restarts discovery, and destruction stops both and ends the thread. Devices found by
 * discovery are forwarded to whichever listener a bound client set through setListener.
 */
package tv.shou.rec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import io.vec.ngl.HTTPD;

import io.vec.util.Logger;
import tv.shou.rec.utils.WeakHandler;

public class AirPlayService extends Service {
    private final IBinder binder = new LocalBinder();
    /**
     * Written in onCreate on the main thread and read on the handler thread, hence volatile.
     */
    private volatile AirPlayHandler handler;
    private volatile Looper looper;

    public class LocalBinder extends Binder {
        public AirPlayService getService() {
            return AirPlayService.this;
        }
    }

    private HTTPD httpServer;
    private AirPlayDiscovery discovery;
    private AirPlayDiscovery.DiscoveryListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("AirPlayService", "onBind(%s)", intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("AirPlayService", "onCreate()");

        final HandlerThread thread = new HandlerThread("AirPlayServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new AirPlayHandler(this, looper);
        // Message 0 performs initialisation on the background thread instead of in onCreate.
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra("refresh", false))
                handler.sendMessage(handler.obtainMessage(2));
        }

        // Sticky restarts deliver a null intent, which the check above ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("AirPlayService", "onDestroy()");
        handler.sendMessage(handler.obtainMessage(1));
        // Cleared at once so no device events reach the client after destruction, even while
        // release is still queued.
        listener = null;
    }

    // 0: init, 1: release, 2: refresh discovery, 3: start HTTPD, 4: stop HTTPD and end the thread
    private synchronized void handleMessage(Message msg) {
        Logger.info("AirPlayService", "handleMessage(%d)", msg.what);

        switch (msg.what) {
            case 0: {
                // Queued behind the current message, so the server starts after discovery has been
                // started.
                handler.sendEmptyMessage(3);
                if (discovery == null) {
                    discovery = new AirPlayDiscovery(this, discoveryListener);
                    discovery.start();
                }
                break;
            }

            case 1: {
                // Message 4 runs after discovery is stopped, shutting the server and then the
                // looper last.
                handler.sendEmptyMessage(4);
                if (discovery != null) {
                    discovery.stop();
                    discovery = null;
                }
                break;
            }

            case 2: {
                if (discovery != null)
                    discovery.stop();
                // A new instance is created even when none existed, so refresh also starts
                // discovery.
                discovery = new AirPlayDiscovery(this, discoveryListener);
                discovery.start();
                break;
            }

            case 3: {
                if (null == httpServer) {
                    // Serves ScreenWorkerService.httpdDir on port 6999, the port BrowserDevice
                    // points at.
                    httpServer = new HTTPD(ScreenWorkerService.httpdDir, 6999);
                    httpServer.start();
                }
                break;
            }

            case 4: {
                if (null != httpServer) {
                    httpServer.stop();
                    httpServer = null;
                }
                // Only release sends this, and it is the last message, so the thread ends here.
                looper.quit();
                break;
            }
        }
    }

    private AirPlayDiscovery.DiscoveryListener discoveryListener = new AirPlayDiscovery.DiscoveryListener() {

        @Override
        public void onDeviceAdded(AirDevice device) {
            Logger.info("AirPlayService", "onDeviceAdded(%s)", device);
            if (listener != null)
                listener.onDeviceAdded(device);
        }

        @Override
        public void onDeviceRemoved(AirDevice device) {
            Logger.info("AirPlayService", "onDeviceRemoved(%s)", device);
            if (listener != null)
                listener.onDeviceRemoved(device);
        }
    };

    public void setListener(AirPlayDiscovery.DiscoveryListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards messages to the service while getOwner returns it and drops them once it returns
     * null.
     */
    private static final class AirPlayHandler extends WeakHandler<AirPlayService> {

        public AirPlayHandler(AirPlayService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final AirPlayService service = getOwner();
            if (null != service) {
                service.handleMessage(msg);
            }
        }
    }
}
