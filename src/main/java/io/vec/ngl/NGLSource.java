/*
 * Base of the capture pipeline: while running, process takes one frame from captureImage, feeds it
 * through the filters in the order they were added, each result becoming the next input, and hands
 * the final image to every sink. A null frame is skipped and an NGLException drops the frame.
 * start and stop only toggle the running flag.
 */
package io.vec.ngl;

import java.util.ArrayList;
import java.util.List;

/**
 * Base NGL source class.
 */
public abstract class NGLSource {
  private List<NGLFilter> filters = new ArrayList<>();
  private List<ImageSink> sinks = new ArrayList<>();

  private boolean running = false;

  public NGLSource(final NGLContext parentContext) {
  }

  /**
   * Adding a filter that is already present does nothing; addSink has no such check.
   */
  public synchronized void addFilter(final NGLFilter filter) {
    if (filters.indexOf(filter) < 0) {
      this.filters.add(filter);
    }
  }

  public synchronized void removeFilter(final NGLFilter filter) {
    this.filters.remove(filter);
  }

  public synchronized void addSink(final ImageSink sink) {
    this.sinks.add(sink);
  }

  public synchronized boolean start() {
    running = true;
    return true;
  }

  public synchronized void process() {
    if (running) {
      try {
        NGLImage image = captureImage();
        if (image != null) {
          for (NGLFilter filter : filters) {
            image = filter.process(image);
          }
          for (ImageSink sink : sinks) {
            sink.consume(image);
          }
        }
      } catch (NGLException e) {
        // Drop the frame on NGL errors.
      }
    }
  }

  public abstract NGLImage captureImage();

  public synchronized boolean stop() {
    this.running = false;
    return true;
  }

  public synchronized boolean isRunning() {
    return running;
  }
}
