/*
 * Frame endpoint: NGLSource.process calls consume with each frame after all filters have run.
 */
package io.vec.ngl;

public abstract class ImageSink {
  public ImageSink(final NGLContext parentContext) {
  }

  public abstract void consume(NGLImage image);
}
