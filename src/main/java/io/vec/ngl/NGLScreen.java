/*
 * Loads the native library the first time the class is used, then wraps its calls: screen size and
 * format queries, handing over the shared memory to fill, single captures, and patching the audio
 * driver. Whether the composer is running is found by looking up its binder service by name, and
 * linkComposerDeath lets a caller learn when that process dies. The instance methods pass straight
 * through to native code or to ScreenSource.
 */
package io.vec.ngl;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.nio.ByteBuffer;

/**
 * Root screen capture before Lollipop: a root daemon (the screen composer) registers a binder
 * service and the native library reads the screen through it into the shared memory of a
 * ScreenSource image. The static calls tell whether the composer runs and drive its native side.
 */
public class NGLScreen extends ScreenSource {

  private static final String COMPOSER_SERVICE = "ScreenComposerService";

  static {
    // If the library is missing, loading only logs a warning, and the first native call then
    // throws UnsatisfiedLinkError.
    NativeLoader.loadLibraries();
  }

  static native int nativeGetScreenWidth();
  static native int nativeGetScreenHeight();
  static native int nativeGetScreenPixelFormat();
  static native void nativeSetSharedMemory(ByteBuffer memory);
  static native void nativeResetSharedMemory();
  static native void nativeCaptureScreen();
  private static native void nativeEnablePhantomMode();
  private static native void nativeStopComposing();
  private static native boolean nativePatchAudioDriver(String dataDir);
  private static native boolean nativeRestoreAudioDriver();

  public NGLScreen(final NGLContext parentContext) {
    super(parentContext);
  }

  /**
   * Hides the capture from the screen composer's own layers.
   */
  public void enablePhantomMode() {
    nativeEnablePhantomMode();
  }

  public void configureGeometry(float rotation, int profile) {
    updateGeometry(rotation, profile);
  }

  private static IBinder getComposer() {
    // ServiceManager is a hidden platform class; getService returns null when nothing is
    // registered under the name.
    return ServiceManager.getService(COMPOSER_SERVICE);
  }

  public static boolean isServiceRunning() {
    return getComposer() != null;
  }

  public static void linkComposerDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException {
    IBinder composer = getComposer();
    if (composer == null) {
      // A missing composer surfaces as RemoteException, the same exception linkToDeath throws when
      // the binder has already died.
      throw new RemoteException("Screen composer not running");
    }
    composer.linkToDeath(recipient, flags);
  }

  public static void stopComposing() {
    nativeStopComposing();
  }

  public static boolean patchAudioDriver(Context context) {
    return nativePatchAudioDriver(context.getApplicationInfo().dataDir);
  }

  public static boolean restoreAudioDriverPatch() {
    return nativeRestoreAudioDriver();
  }

  /**
   * Whether the screen's natural orientation (its frame buffer) is landscape.
   */
  public static boolean isLandscape() {
    // Compares the raw frame buffer sizes and ignores the current rotation, so a 1080x1920 panel
    // reads false in every orientation.
    return getScreenWidth() > getScreenHeight();
  }

  public static int getScreenWidth() {
    return nativeGetScreenWidth();
  }

  public static int getScreenHeight() {
    return nativeGetScreenHeight();
  }
}
