/*
 * Runs as a foreground service driven by action intents that show or remove a floating
 * front-camera preview overlay and show or hide a privacy protection menu window. onStartCommand
 * turns each action into a numbered message handled on the main looper, so the overlay and menu
 * fields change on one thread. The overlay reports its surface through OverlayDisplay callbacks: a
 * SurfaceTexture path or a SurfaceHolder path opens the front camera, picks a preview size for the
 * bubble size and starts preview, and surface release frees the camera. Static helpers build the
 * action intents callers send.
 */
package tv.shou.rec.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import io.vec.util.DisplayUtil;

import tv.shou.rec.R;
import tv.shou.rec.utils.CameraHelper;
import tv.shou.rec.utils.ToastUtils;
import tv.shou.rec.utils.WeakHandler;
import tv.shou.rec.utils.overlay.OverlayDisplay;
import tv.shou.rec.utils.overlay.PrivacyProtectionWindow;

public class BubbleService extends Service {

    // Binder given to clients
    private final IBinder binder = new BubbleBinder();
    /**
     * Bound to the main looper in onCreate, so every action message runs on the UI thread where
     * windows are added and removed.
     */
    private volatile BubbleHandler handler;

    private Camera camera;
    private OverlayDisplay overlay;
    private PrivacyProtectionWindow floatingMenu;
    /**
     * Bubble size in portrait orientation, set on each camera enable intent; both stay 0 until the
     * first one arrives.
     */
    private int width = 0, height = 0;

    public class BubbleBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new BubbleHandler(this, Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            // Any non-null intent, even one with an unknown action, promotes the service to the
            // foreground.
            startForegroundCompat();

            if (TextUtils.equals(action, "tv.shou.rec.action.camera.enable")) {
                final int screenWidth = DisplayUtil.getScreenSize(this).x;
                final int screenHeight = DisplayUtil.getScreenSize(this).y;
                // The shorter screen side is divided by the divider; for example a 1080x1920
                // screen with a divider of 4 gives width 270 and height 270*4/3 = 360.
                final int widthDivider = getResources().getInteger(R.integer.camera_width_divider);

                if (screenWidth < screenHeight)
                    width = screenWidth / widthDivider;
                else width = screenHeight / widthDivider;
                height = width * 4 / 3;

                // Message 3 builds the overlay on the main looper after the size has been set.
                handler.sendEmptyMessage(3);
            } else if (TextUtils.equals(action, "tv.shou.rec.action.camera.disable")) {
                handler.sendEmptyMessage(4);
            } else if (TextUtils.equals(action, "tv.shou.rec.action.protection.enable")) {
                handler.sendEmptyMessage(7);
            } else if (TextUtils.equals(action, "tv.shou.rec.action.protection.disable")) {
                handler.sendEmptyMessage(8);
            }
        }
        // The service is not recreated with a null intent after being killed.
        return START_NOT_STICKY;
    }

    // 3: add overlay, 4: remove overlay, 7: show protection menu, 8: hide protection menu
    private synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case 3: {
                showOverlay();
                break;
            }

            case 4: {
                releaseOverlay();
                break;
            }

            case 7: {
                showFloatingMenu();
                break;
            }

            case 8: {
                hideFloatingMenu();
                break;
            }
        }
    }

    /**
     * Hides and forgets the overlay so a later showOverlay builds a new one; the camera itself is
     * freed only through the overlay's onSurfaceReleased callback.
     */
    private void releaseOverlay() {
        if (null != overlay) {
            overlay.hide();
            overlay = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is released and the protection menu hidden here.
        releaseOverlay();
        hideFloatingMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an open camera triggers a rotation update; in landscape the overlay swaps width and
        // height so its long side follows the screen's long side.
        if (camera != null) {
            CameraHelper.setCameraDisplayOrientation(this, CameraHelper.findFrontCameraId(), camera);
            if (null != overlay) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    overlay.resize(width, height);
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    overlay.resize(height, width);
                }
            }
        }
    }

    /**
     * Used when the overlay supplies a SurfaceHolder; showOverlay's listener registers it on that
     * holder.
     */
    final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera = CameraHelper.openFrontCamera(BubbleService.this);
                // openFrontCamera may return null, in which case nothing further happens here.
                if (null != camera) {
                    final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                    // Picks from the supported sizes using the bubble's portrait width and height.
                    final Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(sizes, width, height);
                    final Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(parameters);

                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            } catch (IOException e) {
                e.printStackTrace();
                releaseOverlay();
            } catch (RuntimeException e) {
                e.printStackTrace();
                releaseOverlay();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                if (null != overlay && null != holder && null != holder.getSurface()) {
                    if (null != camera) {
                        // Preview is stopped first because the camera rejects preview size changes
                        // while previewing.
                        camera.stopPreview();

                        final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                        final Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(sizes, BubbleService.this.width, BubbleService.this.height);
                        final Camera.Parameters parameters = camera.getParameters();
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                        camera.setParameters(parameters);

                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                releaseOverlay();
            } catch (RuntimeException e) {
                e.printStackTrace();
                releaseOverlay();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private void showOverlay() {
        // An overlay that already exists is left as is, so repeated enable intents do not stack
        // bubbles.
        if (null == overlay) {
            // A front camera id of -1 shows an error toast and creates no overlay.
            if (CameraHelper.findFrontCameraId() == -1) {
                ToastUtils.show(getBaseContext(), 0, getString(R.string.camera_error), Toast.LENGTH_LONG);
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the overlay is created with width and height swapped.
                    overlay = OverlayDisplay.create(this, height, width);
                } else {
                    overlay = OverlayDisplay.create(this, width, height);
                }
                overlay.setListener(new OverlayDisplay.OverlaySurfaceCallback() {
                    @Override
                    public void onSurfaceReleased() {
                        releaseCamera();
                    }

                    @Override
                    public void onSurfaceAvailable(SurfaceTexture surfaceTexture) {
                        try {
                            camera = CameraHelper.openFrontCamera(BubbleService.this);
                            if (null != camera) {
                                final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                                final Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(sizes, width, height);
                                final Camera.Parameters parameters = camera.getParameters();
                                parameters.setPreviewSize(previewSize.width, previewSize.height);
                                camera.setParameters(parameters);

                                camera.setPreviewTexture(surfaceTexture);
                                camera.startPreview();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            releaseOverlay();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            releaseOverlay();
                        }
                    }

                    @Override
                    public void onSurfaceAvailable(SurfaceHolder surfaceHolder) {
                        surfaceHolder.addCallback(surfaceCallback);
                    }
                });

                // Shown only after the listener is set, so surface callbacks raised by showing
                // reach it.
                overlay.show();
            }
        }
    }

    private void releaseCamera() {
        if (null != camera) {
            // Preview is stopped before release, and the field is nulled so onConfigurationChanged
            // skips rotation.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void showFloatingMenu() {
        // The window is created once and reused by later enable intents.
        if (null != floatingMenu) {
            floatingMenu.show();
        } else {
            floatingMenu = new PrivacyProtectionWindow(this);
            floatingMenu.show();
        }
    }

    /**
     * Public and also called from onDestroy; the window object is kept for reuse after hiding.
     */
    public void hideFloatingMenu() {
        if (null != floatingMenu) {
            floatingMenu.hide();
        }
    }

    /**
     * Enables camera overlay
     */
    public static void startCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("tv.shou.rec.action.camera.enable");
        // The action reaches onStartCommand, which also puts the service in the foreground.
        context.startService(intent);
    }

    /**
     * Disables camera overlay
     */
    public static void stopCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("tv.shou.rec.action.camera.disable");
        context.startService(intent);
    }

    /**
     * Enables protection menu
     */
    public static void enableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("tv.shou.rec.action.protection.enable");
        context.startService(intent);
    }

    /**
     * Disables protection menu
     */
    public static void disableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("tv.shou.rec.action.protection.disable");
        context.startService(intent);
    }

    private final class BubbleHandler extends WeakHandler<BubbleService> {
        public BubbleHandler(BubbleService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final BubbleService service = getOwner();
            if (null != service) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Both branches use notification id 21 with an empty Notification.
     */
    private void startForegroundCompat() {

        // From API 18 on, InnerService is started as well; it takes and drops the same foreground id
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(21, new Notification());
        } else {
            startService(new Intent(this, InnerService.class));
            startForeground(21, new Notification());
        }
    }

    public static class InnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Takes the shared id 21, then stopForeground(true) removes its notification, and the
            // service stops itself right away.
            startForeground(21, new Notification());
            stopForeground(true);
            stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }
    }
}
