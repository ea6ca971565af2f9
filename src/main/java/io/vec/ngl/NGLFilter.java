/*
 * Subclasses return either a new image or the input itself. The context argument is ignored here.
 */
package io.vec.ngl;

/**
 * A step between a source and its sinks: takes a frame and gives the frame to pass on.
 */
public abstract class NGLFilter {

    public NGLFilter(final NGLContext parentContext) {
    }

    public abstract NGLImage process(NGLImage input);
}
