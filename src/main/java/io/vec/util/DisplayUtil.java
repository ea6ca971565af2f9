/*
 * Reads the display size, rotation, screen power state and internal audio support through system
 * services of the given context.
 */
package io.vec.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtil {

    private DisplayUtil() {
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The real size of the display, system bars included.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        // getRealSize gives the size in the current rotation, so width and height swap when the
        // device turns.
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * The display rotation, 0 to 3 (Surface.ROTATION_0 to ROTATION_270).
     */
    public static int getOrientation(Context context) {
        return getDisplay(context).getRotation();
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from KitKat Watch on; older releases fall back to the deprecated
        // isScreenOn, which is why the warning is suppressed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    /**
     * Internal audio is the REMOTE_SUBMIX audio source (8).
     */
    public static boolean isInternalAudioSupported() {
        // getAudioSourceMax grows with each platform release, so the check passes once
        // REMOTE_SUBMIX is among the known sources.
        return MediaRecorder.getAudioSourceMax() >= MediaRecorder.AudioSource.REMOTE_SUBMIX;
    }
}
