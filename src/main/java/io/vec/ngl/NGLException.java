/*
 * Unchecked, so GL and EGL failures travel up without throws clauses.
 */
package io.vec.ngl;

/**
 * A failure of the GL pipeline or of the native media layer.
 */
public class NGLException extends RuntimeException {

    public NGLException(String message) {
        super(message);
    }
}
