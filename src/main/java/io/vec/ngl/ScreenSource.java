/*
 * Grabs the screen through NGLScreen's native calls into a shared-memory image and draws it,
 * flipped vertically and rotated, into an output image. The constructor sets default geometry so
 * vertices exist before start, which reads the native size and pixel format, builds the program
 * and images, and hands the shared memory to the native side. captureImage then captures, updates
 * the texture and renders once per call; stop frees everything and detaches the memory.
 */
package io.vec.ngl;

import io.vec.util.MatrixUtil;

public class ScreenSource extends NGLSource {
  private NGLProgram program;
  private NGLImage screenImage;
  private NGLImage outputImage;

  private boolean ready;
  private int screenWidth;
  private int screenHeight;
  private int pixelFormat;
  private float[] mvpMatrix = new float[16];
  private float[] vertices = new float[] { -1, -1, 1, -1, -1, 1, 1, 1 };

  public ScreenSource(final NGLContext parentContext) {
    super(parentContext);

    // Initialize geometry.
    updateGeometry(0, 2);
  }

  /**
   * Called before start, only the vertices are stored and start applies them. ratio =
   * width²/height² of the screen; profiles 1 and 2 invert it, profile 3 forces 1, and others keep
   * it. Example: a 1080x1920 screen gives 0.316; profile 2 turns that into 3.16, a full-height
   * quad 0.633 wide, while profile 0 keeps 0.316, a full-width quad 0.633 high. Rotations other
   * than 0 and 180 use the full quad.
   */
  public void updateGeometry(float rotation, int profile) {
    // The % binds to the 270 or 0 alone, so the angle passed can reach 450.
    this.mvpMatrix = MatrixUtil.rotationMatrix(((NGLScreen.isLandscape() ? 270 : 0) % 360) + rotation);

    if (rotation == 0 || rotation == 180) {
      int width = NGLScreen.getScreenWidth();
      int height = NGLScreen.getScreenHeight();

      float ratio = (float) (width * width) / (height * height);
      if (profile == 2 || profile == 1) {
        ratio = 1 / ratio;
      } else if (profile == 3) {
        ratio = 1;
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
      // Get screen dimensions and pixel format.
      screenWidth = NGLScreen.nativeGetScreenWidth();
      screenHeight = NGLScreen.nativeGetScreenHeight();
      pixelFormat = NGLScreen.nativeGetScreenPixelFormat();

      // Create program.
      program = new NGLProgram(
          "precision mediump float;\n" +
          "uniform mat4 u_mvp_matrix;\n" +
          "attribute vec4 a_position;\n" +
          "attribute vec4 a_texcoord;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
          "  gl_Position = u_mvp_matrix * a_position;\n" +
          "}\n",
          "precision mediump float;\n" +
          "uniform sampler2D sampler_0;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
          "}\n");
      program.setAttribute("a_position", vertices, 2);

      // Create images.
      screenImage = new NGLImage(3, screenWidth, screenHeight, pixelFormat, 2);
      screenImage.setSamplerName("sampler_0");
      outputImage = new NGLImage(0, screenWidth, screenHeight, pixelFormat, 0);
      outputImage.setSamplerName("sampler_0");

      // Hand the screen image's shared memory to the native capturer.
      NGLScreen.nativeSetSharedMemory(screenImage.getSharedMemory());

      ready = true;
    } catch (NGLException e) {
      e.printStackTrace();

      // On failure the images and the program are released, and ready stays false.
      if (screenImage != null) {
        screenImage.release();
        screenImage = null;
      }
      if (program != null) {
        program.release();
        program = null;
      }
      if (outputImage != null) {
        outputImage.release();
        outputImage = null;
      }
    }

    return ready;
  }

  @Override
  public synchronized NGLImage captureImage() {
    if (ready) {
      try {
        outputImage.setTimestamp(System.nanoTime());
        NGLScreen.nativeCaptureScreen();
        screenImage.updateTexture();

        program.setUniformMatrix("u_mvp_matrix", mvpMatrix);
        program.setInput(screenImage);
        program.render(outputImage);

        return outputImage;
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public synchronized boolean stop() {
    super.stop();

    if (ready) {
      ready = false;

      // Release resources.
      if (screenImage != null) {
        screenImage.release();
        screenImage = null;
      }
      if (program != null) {
        program.release();
        program = null;
      }
      if (outputImage != null) {
        outputImage.release();
        outputImage = null;
      }

      // Detach the shared memory from the native capturer.
      NGLScreen.nativeResetSharedMemory();
    }
    return !ready;
  }
}
