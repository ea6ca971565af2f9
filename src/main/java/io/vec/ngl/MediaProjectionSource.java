/*
 * Captures the screen through a MediaProjection virtual display that draws into a SurfaceTexture
 * backed by an external texture, then copies each new frame through a rotate-and-fit program into
 * an output image. setContext and setMediaProjection must come before updateGeometry, whose
 * configure step sizes everything to the current screen and rebuilds the GL objects, surface and
 * display when that size changes or the source is not ready. start only reports whether a display
 * exists; onFrameAvailable raises a flag that captureImage consumes, and stop releases everything.
 */
package io.vec.ngl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import io.vec.util.DisplayUtil;
import io.vec.util.Logger;
import io.vec.util.MatrixUtil;
import tv.shou.res.Res;

@TargetApi(21)
public class MediaProjectionSource extends NGLSource implements SurfaceTexture.OnFrameAvailableListener {
  private Context context;
  private MediaProjection mediaProjection;
  private VirtualDisplay virtualDisplay;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  private NGLProgram program;
  private NGLImage inputImage;
  private NGLImage outputImage;

  private long waitedMs;
  private int width;
  private int height;
  /**
   * longSide and shortSide are set per profile in configure and feed the fit ratio in
   * updateGeometry.
   */
  private int longSide;
  private int shortSide;
  private int pixelFormat;
  private boolean ready;

  private float[] textureMatrix = new float[16];
  private float[] mvpMatrix = new float[16];
  private float[] vertices = new float[] { -1, -1, 1, -1, -1, 1, 1, 1 };

  private boolean frameAvailable = false;

  public MediaProjectionSource(NGLContext parentContext) {
    super(parentContext);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setMediaProjection(MediaProjection mediaProjection) {
    this.mediaProjection = mediaProjection;
  }

  private boolean isLandscape() {
    return width > height;
  }

  /**
   * Frees the images, display, surface, surface texture and program in that order, nulling each,
   * so a second call does nothing.
   */
  private void releaseResources() {
    if (inputImage != null) {
      inputImage.release();
      inputImage = null;
    }
    if (outputImage != null) {
      outputImage.release();
      outputImage = null;
    }
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }
    if (program != null) {
      program.release();
      program = null;
    }
  }

  /**
   * Rebuilds only when the screen size differs from the stored one or the last build left no
   * display. Profile 3 swaps the sides: a 1080x1920 screen gives longSide 1920 and shortSide 1080
   * under profile 2 or any other profile, but longSide 1080 and shortSide 1920 under profile 3.
   */
  private void configure(int profile) {
    Point screenSize = DisplayUtil.getScreenSize(context);

    if (screenSize.x != width || screenSize.y != height || !ready) {
      width = screenSize.x;
      height = screenSize.y;

      if (profile == 2) {
        if (width > height) {
          longSide = width;
          shortSide = height;
        } else {
          longSide = height;
          shortSide = width;
        }
      } else if (profile == 3) {
        if (width > height) {
          longSide = height;
          shortSide = width;
        } else {
          longSide = width;
          shortSide = height;
        }
      } else {
        if (width > height) {
          longSide = width;
          shortSide = height;
        } else {
          longSide = height;
          shortSide = width;
        }
      }

      pixelFormat = 1;
      frameAvailable = false;

      releaseResources();

      frameAvailable = false;
      ready = false;

      // Create program.
      program = new NGLProgram(
          "uniform mat4 u_st_matrix;\n" +
          "uniform mat4 u_mvp_matrix;\n" +
          "attribute vec4 a_position;\n" +
          "attribute vec4 a_texcoord;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  v_texcoord = (u_st_matrix * a_texcoord).xy;\n" +
          "  gl_Position = u_mvp_matrix * a_position;\n" +
          "}\n",
          "#extension GL_OES_EGL_image_external : require\n" +
          "precision mediump float;\n" +
          "uniform samplerExternalOES sampler_0;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
          "}\n");
      inputImage = new NGLImage(2, width, height, pixelFormat, 0);
      inputImage.setSamplerName("sampler_0");
      outputImage = new NGLImage(0, width, height, pixelFormat, 0);
      outputImage.setSamplerName("sampler_0");

      // The SurfaceTexture wraps inputImage's texture, so after updateTexImage the frames drawn to
      // surface are read from inputImage.
      surfaceTexture = new SurfaceTexture(inputImage.getTextureId());
      surfaceTexture.setDefaultBufferSize(width, height);
      surfaceTexture.setOnFrameAvailableListener(this);
      surface = new Surface(surfaceTexture);

      // Without a projection, or when creating the display throws SecurityException, no display
      // exists and ready ends false, so the next configure rebuilds everything again.
      try {
        if (mediaProjection != null) {
          virtualDisplay = mediaProjection.createVirtualDisplay(
              context.getString(Res.ViewIds.virtual_display),
              width, height, context.getResources().getDisplayMetrics().densityDpi,
              0,
              surface, new VirtualDisplay.Callback() {}, null);
        }
      } catch (SecurityException exception) {
        Logger.exception("NGLMediaProjection", exception);
      }
      ready = virtualDisplay != null;
    }
  }

  /**
   * The % applies only to the 270 or 0, so landscape with rotation 180 passes 450. For rotation 0
   * or 180, ratio = long²/short²; landscape with any profile but 3 inverts it, otherwise only
   * profile 1 keeps it and the rest use 1. Example: 1920x1080 landscape, profile 2 gives 0.316, a
   * full-width quad 0.633 high; 1080x1920 portrait, profile 1 gives 3.16, a full-height quad 0.633
   * wide. Any other rotation uses the full quad.
   */
  public synchronized void updateGeometry(float rotation, int profile) {
    configure(profile);

    this.mvpMatrix = MatrixUtil.rotationMatrix(((isLandscape() ? 270 : 0) % 360) + rotation);

    if (rotation == 0 || rotation == 180) {
      float ratio = (float) (longSide * longSide) / (shortSide * shortSide);
      if (isLandscape() && profile != 3) {
        ratio = 1 / ratio;
      } else {
        if (profile != 1) {
          ratio = 1;
        }
      }
      float x, y, w, h;
      if (ratio > 1) {
        x = -1 / ratio;
        y = -1;
        w = 2 / ratio;
        h = 2;
      } else {
        x = -1;
        y = -ratio;
        w = 2;
        h = ratio * 2;
      }
      this.vertices = new float[] { x, y, x + w, y, x, y + h, x + w, y + h };
    } else {
      this.vertices = new float[] { -1, -1, 1, -1, -1, 1, 1, 1 };
    }

    if (program != null) {
      program.setAttribute("a_position", vertices, 2);
    }
  }

  @Override
  public synchronized boolean start() {
    super.start();

    try {
      ready = virtualDisplay != null;
    } catch (Exception e) {
      e.printStackTrace();
      releaseResources();
    }
    return ready;
  }

  @Override
  public synchronized boolean stop() {
    super.stop();

    // configure builds the program, images and surfaces even when no display was made, so they
    // are released whether or not the source was ready.
    ready = false;
    releaseResources();
    return !ready;
  }

  @Override
  public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
    this.frameAvailable = true;
  }

  @Override
  public NGLImage captureImage() {
    NGLImage image;
    if (ready && frameAvailable) {
      waitedMs = 0;
      outputImage.setTimestamp(System.nanoTime());
      surfaceTexture.updateTexImage();

      surfaceTexture.getTransformMatrix(textureMatrix);
      program.setUniformMatrix("u_st_matrix", textureMatrix);
      program.setUniformMatrix("u_mvp_matrix", mvpMatrix);
      program.setInput(inputImage);
      program.render(outputImage);

      frameAvailable = false;
      image = outputImage;
    } else {
      if (waitedMs > 100) {
        waitedMs = 0;

        outputImage.setTimestamp(System.nanoTime());
        image = outputImage;
      } else {
        try {
          Thread.sleep(20, 0);
          waitedMs += 20;
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        image = null;
      }
    }
    return image;
  }
}
