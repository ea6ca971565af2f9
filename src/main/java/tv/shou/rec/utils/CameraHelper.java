package tv.shou.rec.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * The id of the first front-facing camera, or -1 when there is none.
     */
    public static int findFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the front camera turned to the display, or gives null when there is none.
     */
    public static Camera openFrontCamera(Context context) {
        int id = findFrontCameraId();
        if (id == -1) {
            return null;
        }
        Camera camera = Camera.open(id);
        setCameraDisplayOrientation(context, id, camera);
        return camera;
    }

    /**
     * The size whose aspect ratio is nearest width:height, the nearer height breaking ties.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double targetRatio = (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
        int targetHeight = Math.min(width, height);
        Camera.Size optimal = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double ratioDiff = Math.abs(ratio - targetRatio);
            int heightDiff = Math.abs(Math.min(size.width, size.height) - targetHeight);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && heightDiff < bestHeightDiff)) {
                optimal = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        return optimal;
    }

    /**
     * Turns the preview to the display's rotation; a front camera's preview is mirrored.
     */
    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        if (cameraId == -1 || camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
