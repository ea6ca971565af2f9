/*
 * Runs the whole recording pipeline on one dedicated handler thread, so all GL calls happen there.
 * create starts the thread and binds a handler to its looper; setters only store fields and must
 * run before start, because MSG_RESOURCE_START reads them. That message builds the GL context,
 * preview size, source, filters and recorder sink, then starts a self-reposting MSG_PROCESS_STEP
 * loop that pushes one frame per message. Other public calls and encoder callbacks post messages
 * that interleave with that loop, and MSG_RELEASE tears everything down, quits the thread and
 * reports its two arguments to the listener.
 */
package io.vec.ngl;

import android.content.Context;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import io.vec.util.DisplayUtil;
import io.vec.util.Logger;
import io.vec.ngl.media.MediaImpl;
import io.vec.ngl.media.RecordingConfig;
import tv.shou.res.Res;

import java.util.Map;

public class ScreenWorker extends Handler {
  /**
   * Compared against profile.getProfile(); in the preview sizing, profile 1 is handled like
   * PROFILE_LANDSCAPE.
   */
  private static final int PROFILE_LANDSCAPE = 2;
  private static final int PROFILE_PORTRAIT = 3;

  private static final int MSG_RESOURCE_START   = 0;
  private static final int MSG_PROCESS_STEP     = 1;
  private static final int MSG_RELEASE          = 2;
  private static final int MSG_SET_ROTATION     = 3;
  private static final int MSG_WRITE_AUDIO      = 4;
  private static final int MSG_BLUR_SCREEN      = 5;
  private static final int MSG_CLEAR_SCREEN     = 6;
  private static final int MSG_ON_MESSAGE       = 7;
  private static final int MSG_MUTE_AUDIO       = 8;
  private static final int MSG_RESUME_AUDIO     = 9;

  private WorkerThread workerThread;
  private ScreenListener listener;

  private Context context;
  private MediaProjection mediaProjection;

  private NGLContext glContext;
  private NGLSource source;
  private BlurFilter blurFilter;
  private BitmapOverlayFilter privacyOverlay;
  private RecorderSink recorder;

  private int sourceType;
  private RecordingConfig profile;
  private String outputPath;
  private Map<String, String> metadata;

  /**
   * The thread is started before the handler is built, so its looper exists when the constructor
   * binds to it.
   */
  public static ScreenWorker create(final int sourceType) {
    WorkerThread workerThread = new WorkerThread();
    workerThread.start();

    return new ScreenWorker(workerThread, sourceType);
  }

  public void setContext(final Context context) {
    this.context = context;
  }

  public void setMediaProjection(final MediaProjection mediaProjection) {
    this.mediaProjection = mediaProjection;
  }

  public void setProfile(final RecordingConfig profile) {
    this.profile = profile;
  }

  public void setOutput(String outputPath, Map<String, String> metadata) {
    this.outputPath = outputPath;
    this.metadata = metadata;
  }

  public void setListener(final ScreenListener listener) {
    this.listener = listener;
  }

  public void setRotation(final int rotation) {
    sendMessage(obtainMessage(MSG_SET_ROTATION, rotation, 0));
  }

  public void blurScreen() {
    sendEmptyMessage(MSG_BLUR_SCREEN);
  }

  public void clearScreen() {
    sendEmptyMessage(MSG_CLEAR_SCREEN);
  }

  public void start() {
    sendEmptyMessage(MSG_RESOURCE_START);
  }

  /**
   * Posts MSG_RELEASE with 0 and 0, which the listener receives as status and parameter.
   */
  public void release() {
    sendMessage(obtainMessage(MSG_RELEASE, 0, 0));
  }

  @Override
  public void handleMessage(final Message msg) {
    switch (msg.what) {
      case MSG_RESOURCE_START: {
        Logger.info("NGLScreenWorker", "MSG_RESOURCE_START");

        // Initialize rendering context.
        glContext = new NGLContext();
        glContext.create();

        int previewWidth;
        int previewHeight;

        // The preview size starts as the display size, then is swapped so profiles 1 and 2 get
        // width >= height and profile 3 width <= height. Example: 1080x1920 under profile 2
        // becomes 1920x1080; other profiles keep it as is.
        Point size = DisplayUtil.getScreenSize(context);
        previewWidth = size.x;
        previewHeight = size.y;

        int profileMode = this.profile.getProfile();
        if (profileMode == PROFILE_LANDSCAPE || profileMode == 1) {
          if (previewWidth < previewHeight) {
            int swap = previewHeight;
            previewHeight = previewWidth;
            previewWidth = swap;
          }
        } else if (profileMode == PROFILE_PORTRAIT) {
          if (previewWidth > previewHeight) {
            int swap = previewHeight;
            previewHeight = previewWidth;
            previewWidth = swap;
          }
        }

        // Outside media projection mode, the size comes from the native screen.
        if (sourceType != 4) {
          // Get screen width, height and pixel format.
          previewWidth = NGLScreen.getScreenWidth();
          previewHeight = NGLScreen.getScreenHeight();

          // Here orientation comes from NGLScreen.isLandscape rather than from comparing the two
          // sizes.
          if (profileMode == PROFILE_LANDSCAPE || profileMode == 1) {
            if (!NGLScreen.isLandscape()) {
              int swap = previewHeight;
              previewHeight = previewWidth;
              previewWidth = swap;
            }
          } else if (profileMode == PROFILE_PORTRAIT) {
            if (NGLScreen.isLandscape()) {
              int swap = previewHeight;
              previewHeight = previewWidth;
              previewWidth = swap;
            }
          }
        }

        profile.setPreviewSize(previewWidth, previewHeight);
        profile.freeze();

        // Initialize source and pre-processing filters.
        switch (sourceType) {
          // Types 1 and 3 both build NGLScreen, with only type 1 enabling phantom mode; 2 builds
          // ScreenSource, 4 MediaProjectionSource and 1000 EmptySource. Any other type throws out
          // of handleMessage after the GL context has been created.
          case 1: {
            source = new NGLScreen(glContext);
            ((NGLScreen) source).enablePhantomMode();
            ((NGLScreen) source).configureGeometry(profile.getRotation(), profile.getProfile());
            break;
          }
          case 2: {
            source = new ScreenSource(glContext);
            ((ScreenSource) source).updateGeometry(profile.getRotation(), profile.getProfile());
            break;
          }
          case 3: {
            source = new NGLScreen(glContext);
            ((NGLScreen) source).configureGeometry(profile.getRotation(), profile.getProfile());
            break;
          }
          case 4:
            source = new MediaProjectionSource(glContext);
            ((MediaProjectionSource) source).setContext(context);
            ((MediaProjectionSource) source).setMediaProjection(mediaProjection);
            ((MediaProjectionSource) source).updateGeometry(profile.getRotation(), profile.getProfile());
            break;
          case 1000:
            source = new EmptySource(glContext);
            break;
          default:
            throw new RuntimeException("Unexpected NGL source type!");
        }

        // Both filters are built and sized to the preview here and the overlay bitmap is loaded,
        // but they join the chain only on MSG_BLUR_SCREEN.
        blurFilter = new BlurFilter(glContext);
        blurFilter.setSize(previewWidth, previewHeight);
        privacyOverlay = new BitmapOverlayFilter(glContext);
        privacyOverlay.setSize(previewWidth, previewHeight);
        privacyOverlay.loadBitmap(context, Res.DrawableIds.recorder_privacy_overlay);

        // Initialize recorder.
        recorder = new RecorderSink(glContext);
        recorder.setListener(mediaListener);
        recorder.setProfile(profile);
        recorder.setOutput(outputPath, metadata);
        // The recorder is the one sink added, so process hands it every filtered frame.
        source.addSink(recorder);

        // Start GL source and recorder sink.
        if (source.start()) {
          if (recorder.start()) {
            sendEmptyMessage(MSG_PROCESS_STEP);
            listener.onStatus(0x02, 0);
          } else {
            sendMessage(obtainMessage(MSG_RELEASE, 0x04, 0x83));
          }
        } else {
          sendMessage(obtainMessage(MSG_RELEASE, 0x04, 0x82));
        }
        break;
      }
      case MSG_PROCESS_STEP: {
        Logger.verbose("NGLScreenWorker", "MSG_PROCESS_STEP");

        // Reposted with no delay, so steps run back to back and messages queued meanwhile run
        // between them; any pacing comes from the source's captureImage, as MediaProjectionSource
        // sleeps when no frame is ready.
        source.process();
        sendEmptyMessage(MSG_PROCESS_STEP);
        break;
      }
      case MSG_RELEASE: {
        Logger.info("NGLScreenWorker", "MSG_RELEASE");

        // Pending steps are removed first so no frame is processed during teardown. The sink,
        // filters and source are released before the GL context they use, and quit discards
        // anything still queued before the listener receives arg1 and arg2.
        removeMessages(MSG_PROCESS_STEP);

        recorder.stop();
        privacyOverlay.release();
        blurFilter.release();
        source.stop();

        glContext.release();
        glContext.terminate();

        workerThread.quit();

        listener.onStatus(msg.arg1, msg.arg2);
        break;
      }
      case MSG_SET_ROTATION: {
        Logger.info("NGLScreenWorker", "MSG_SET_ROTATION: %d", msg.arg1);
        // Types without a geometry update, such as 1000, are only logged.
        switch (sourceType) {
          case 1: {
            ((NGLScreen) source).configureGeometry(msg.arg1, profile.getProfile());
            break;
          }
          case 2: {
            ((ScreenSource) source).updateGeometry(msg.arg1, profile.getProfile());
            break;
          }
          case 3: {
            ((NGLScreen) source).configureGeometry(msg.arg1, profile.getProfile());
            break;
          }
          case 4: {
            ((MediaProjectionSource) source).updateGeometry(msg.arg1, profile.getProfile());
            break;
          }
          default:
            Logger.error("NGLScreenWorker", "MSG_SET_ROTATION: Unexpected NGL source type!");
            break;
        }
        break;
      }
      case MSG_WRITE_AUDIO: {
        // obj must be a byte array; the recorder sink drops it when not recording.
        byte[] audioData = (byte[]) msg.obj;
        recorder.writeAudio(audioData);
        break;
      }
      case MSG_BLUR_SCREEN: {
        Logger.info("NGLScreenWorker", "MSG_BLUR_SCREEN");

        // Filters get their GL resources before joining the chain and are added blur first, so the
        // overlay darkens and blends the blurred frame. Repeating the message adds no second copy,
        // since addFilter skips duplicates.
        blurFilter.init();
        privacyOverlay.initialize();

        source.addFilter(blurFilter);
        source.addFilter(privacyOverlay);
        break;
      }
      case MSG_CLEAR_SCREEN: {
        Logger.info("NGLScreenWorker", "MSG_CLEAR_SCREEN");

        // Filters leave the chain before their resources are released, so no later step renders
        // through a released filter.
        source.removeFilter(privacyOverlay);
        source.removeFilter(blurFilter);

        privacyOverlay.release();
        blurFilter.release();
        break;
      }
      case MSG_ON_MESSAGE: {
        listener.onMessage(String.valueOf(msg.obj));
        break;
      }
      case MSG_MUTE_AUDIO: {
        Logger.info("NGLScreenWorker", "MSG_MUTE_AUDIO");
        // The recorder sink forwards pause and resume to the session only while recording.
        recorder.pause();
        break;
      }
      case MSG_RESUME_AUDIO: {
        Logger.info("NGLScreenWorker", "MSG_RESUME_AUDIO");
        recorder.resume();
        break;
      }
    }
  }

  /**
   * Encoder callbacks only post messages, so teardown and listener calls still happen on the
   * worker thread.
   */
  private MediaImpl.Listener mediaListener = new MediaImpl.Listener() {
    @Override
    public void onInfo(final MediaImpl impl, final int what, final int extra) {
      Logger.info("NGLScreenWorker", "onInfo(%d, %d)", what, extra);
    }

    @Override
    public void onError(final MediaImpl impl, final int what, final int extra) {
      Logger.error("NGLScreenWorker", "onError(%d, %d)", what, extra);
      // Error codes 100, 101 and 102 trigger MSG_RELEASE with 0x05 and the code; any other error
      // is only logged.
      switch (what) {
        case 100:
        case 101:
        case 102:
          sendMessage(obtainMessage(MSG_RELEASE, 0x05, what));
          break;
      }
    }

    @Override
    public void onOutputAllocated(final MediaImpl impl, final String path) {
      sendMessage(obtainMessage(MSG_ON_MESSAGE, path));
    }
  };

  /**
   * Binds the handler to the worker thread's looper, so every message above is handled on that
   * thread.
   */
  private ScreenWorker(final WorkerThread thread, int sourceType) {
    super(thread.getLooper());
    this.workerThread = thread;
    this.sourceType = sourceType;
  }

  private static final class WorkerThread extends HandlerThread {
    public WorkerThread() {
      super("EGLThread");
    }
  }
}
