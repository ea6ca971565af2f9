/*
 * Darkens each incoming frame and blends a fixed bitmap over it on the GPU. setSize and loadBitmap
 * must run before initialize, which builds the blend program, the output image and, through
 * renderBitmap, an image holding the bitmap scaled to fit. process then draws into that one output
 * image, or passes the input through while uninitialized. release frees the GL objects but keeps
 * the pixel buffer, so initialize can rebuild them later.
 */
package io.vec.ngl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.nio.ByteBuffer;

public class BitmapOverlayFilter extends NGLFilter {

  private NGLProgram program;
  private NGLImage outputImage;
  private NGLImage overlayImage;
  private boolean initialized;

  private ByteBuffer bitmapBuffer;

  private int width;
  private int height;
  private int bitmapWidth;
  private int bitmapHeight;

  public BitmapOverlayFilter(final NGLContext parentContext) {
    super(parentContext);
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Decodes the resource only on the first call; later calls keep that first bitmap even for
   * another resId. The drawable must be a BitmapDrawable or the cast throws.
   */
  public void loadBitmap(Context context, int resId) {
    if (bitmapBuffer == null) {
      BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(resId);
      Bitmap bmp = drawable.getBitmap();

      this.bitmapWidth = bmp.getWidth();
      this.bitmapHeight = bmp.getHeight();

      bitmapBuffer = ByteBuffer.allocateDirect(bmp.getByteCount());
      bmp.copyPixelsToBuffer(bitmapBuffer);
    }
  }

  public synchronized boolean initialize() {
    // With mix(a, b, t) = a*(1-t) + b*t, the shader's colour works out to 0.15*input +
    // 0.7*overlay, so a white input under a black overlay comes out at 0.15.
    if (!initialized) {
      // Blend program.
      program = new NGLProgram(
          "attribute vec4 a_position;\n" +
          "attribute vec2 a_texcoord;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  v_texcoord = a_texcoord;\n" +
          "  gl_Position = a_position;\n" +
          "}\n",
          "precision mediump float;\n" +
          "uniform sampler2D sampler_0;\n" +
          "uniform sampler2D sampler_1;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  vec4 black = mix(texture2D(sampler_0, v_texcoord), vec4(0.0, 0.0, 0.0, 1.0), 0.5);\n" +
          "  gl_FragColor = mix(black, texture2D(sampler_1, v_texcoord), 0.7);\n" +
          "}\n");

      program.setViewport(0, 0, width, height);
      outputImage = new NGLImage(0, width, height, 1, 0);
      outputImage.setSamplerName("sampler_0");
      overlayImage = renderBitmap();
      overlayImage.setSamplerName("sampler_1");
      program.setInput(overlayImage);

      initialized = true;
    }
    return initialized;
  }

  /**
   * Draws the bitmap once into a new image of the output size, then frees the temporary program
   * and bitmap texture; the caller owns the returned image, which release frees later.
   */
  private NGLImage renderBitmap() {
    // Draw the bitmap, scaled to fit, into an offscreen image.
    NGLProgram blurProgram = new NGLProgram(null, null);

    NGLImage blurImage = new NGLImage(1, 0, width, height, 1, 0);
    NGLImage bmpImage = new NGLImage(0, 3, bitmapWidth, bitmapHeight, 1, 0);
    bmpImage.setSamplerName("sampler_0");
    bmpImage.setPixels(bitmapBuffer);

    blurProgram.setViewport(0, 0, width, height);
    blurProgram.setAttribute("a_position", computeVertices(bitmapWidth, bitmapHeight, width, height), 2);
    blurProgram.setInput(bmpImage);
    blurProgram.render(blurImage);
    blurProgram.removeInput(bmpImage);

    bmpImage.release();
    blurProgram.release();

    return blurImage;
  }

  /**
   * ratio is the window aspect divided by the bitmap aspect: above 1 the quad keeps full height
   * and is narrowed, otherwise it keeps full width and is shortened. Example: a 100x100 bitmap in
   * a 200x100 window gives ratio 2, so x = -0.5 and w = 1. Corners come out bottom-left,
   * bottom-right, top-left, top-right.
   */
  private float[] computeVertices(float pixelWidth, float pixelHeight, float windowWidth, float windowHeight) {
    float x, y, w, h;
    float ratio = (windowWidth * pixelHeight) / (windowHeight * pixelWidth);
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
    return new float[] { x, y, x + w, y, x, y + h, x + w, y + h };
  }

  @Override
  public synchronized NGLImage process(final NGLImage input) {
    if (initialized) {
      program.setInput(input);
      program.render(outputImage);
      outputImage.setTimestamp(input.getTimestamp());

      return outputImage;
    }
    return input;
  }

  /**
   * Detaches the overlay before the program is released, and always returns true.
   */
  public synchronized boolean release() {
    if (initialized) {
      initialized = false;

      if (program != null) {
        if (overlayImage != null) {
          program.removeInput(overlayImage);
        }
        program.release();
        program = null;
      }
      if (outputImage != null) {
        outputImage.release();
        outputImage = null;
      }
      if (overlayImage != null) {
        overlayImage.release();
        overlayImage = null;
      }
    }
    return true;
  }
}
