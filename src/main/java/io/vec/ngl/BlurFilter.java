/*
 * Runs each frame through a one-pass blur program into its own render-target image, once init has
 * built the program for the size given by setSize. setSize must come before init, since init
 * divides by width and height. The output image is reused for every frame and takes the input's
 * timestamp. process and release are synchronized, so release can't free the program while a frame
 * is being drawn.
 */
package io.vec.ngl;

/**
 * Blurs each frame with a 9-tap box kernel spread over several pixels, so the screen can't be
 * read; BitmapOverlayFilter then darkens it and lays its picture over it.
 */
public class BlurFilter extends NGLFilter {

  private NGLProgram program;
  private NGLImage outputImage;
  private boolean initialized;

  private int width;
  private int height;

  public BlurFilter(final NGLContext parentContext) {
    super(parentContext);
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public synchronized boolean init() {
    if (!initialized) {
      // The plain vertex pass, with the blur in the fragment shader.
      program = new NGLProgram(null,
          "precision mediump float;\n" +
          "uniform sampler2D sampler_0;\n" +
          "uniform mat4 u_step;\n" +
          "varying vec2 v_texcoord;\n" +
          "void main() {\n" +
          "  vec2 step = vec2(u_step[0][0], u_step[1][1]);\n" +
          "  vec4 sum = vec4(0.0);\n" +
          "  for (int x = -1; x <= 1; x++) {\n" +
          "    for (int y = -1; y <= 1; y++) {\n" +
          "      sum += texture2D(sampler_0, v_texcoord + vec2(float(x), float(y)) * step);\n" +
          "    }\n" +
          "  }\n" +
          "  gl_FragColor = sum / 9.0;\n" +
          "}\n");
      // Taps 8 pixels apart: the step is carried on the diagonal of u_step.
      float[] step = new float[16];
      // Texture coordinates span 0 to 1 across the image, so 8 pixels is 8/width; for a width of
      // 720 the step is about 0.0111. With width still 0, float division gives infinity rather
      // than an exception.
      step[0] = 8f / width;
      step[5] = 8f / height;
      program.setUniformMatrix("u_step", step);
      program.setViewport(0, 0, width, height);
      // Type 0 makes a render target with a framebuffer. Its sampler name lets the next program
      // read the blurred frame as sampler_0.
      outputImage = new NGLImage(0, width, height, 1, 0);
      outputImage.setSamplerName("sampler_0");
      initialized = true;
    }
    return initialized;
  }

  @Override
  public synchronized NGLImage process(final NGLImage input) {
    if (initialized) {
      program.setInput(input);
      program.render(outputImage);
      outputImage.setTimestamp(input.getTimestamp());
      return outputImage;
    }
    // Before init or after release, frames pass through unchanged.
    return input;
  }

  public synchronized boolean release() {
    if (initialized) {
      initialized = false;
      program.release();
      program = null;
      outputImage.release();
      outputImage = null;
    }
    return true;
  }
}
