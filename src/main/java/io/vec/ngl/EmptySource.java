/*
 * Source that yields no frames: captureImage returns null, so process never reaches the filters or
 * sinks.
 */
package io.vec.ngl;

public class EmptySource extends NGLSource {

  public EmptySource(final NGLContext parentContext) {
    super(parentContext);
  }

  @Override
  public NGLImage captureImage() {
    return null;
  }
}
