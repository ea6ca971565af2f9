// Stand-in for the maker's native root screen capture behind io.vec.ngl.NGLScreen (its native
// library can't be had): a Robolectric shadow of the native methods that answers as a device on
// which no root screen composer runs: no screen to read (0 x 0), nothing to capture, and patching
// or restoring the audio driver fails.
package tv.shou.rec.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "io.vec.ngl.NGLScreen", isInAndroidSdk = false)
public class ShadowNGLScreen {

    @Implementation
    protected static int nativeGetScreenWidth() {
        return 0;
    }

    @Implementation
    protected static int nativeGetScreenHeight() {
        return 0;
    }

    @Implementation
    protected static int nativeGetScreenPixelFormat() {
        return 0;
    }

    @Implementation
    protected static void nativeSetSharedMemory(ByteBuffer memory) {
    }

    @Implementation
    protected static void nativeResetSharedMemory() {
    }

    @Implementation
    protected static void nativeCaptureScreen() {
    }

    @Implementation
    protected static void nativeEnablePhantomMode() {
    }

    @Implementation
    protected static void nativeStopComposing() {
    }

    @Implementation
    protected static boolean nativePatchAudioDriver(String dataDir) {
        return false;
    }

    @Implementation
    protected static boolean nativeRestoreAudioDriver() {
        return false;
    }
}
