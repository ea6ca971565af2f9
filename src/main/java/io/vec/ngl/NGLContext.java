/*
 * create sets up EGL once: a display, an RGBA8888 GLES 2 config that can feed a recorder, a
 * context, and a 1x1 pbuffer made current so GL calls work before any window exists. Window
 * surfaces made later are stored under increasing integer handles, which makeCurrent and
 * destroySurface look up. swapBuffers and setPresentationTime act on whichever surface is current.
 * release tears down the surfaces and the context but keeps the display; terminate then ends the
 * display, so release comes before terminate.
 */
package io.vec.ngl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.SparseArray;
import android.view.Surface;

/**
 * An EGL context for GLES 2 with a 1x1 offscreen surface, plus the window surfaces made on it,
 * known by handle. It belongs to the thread that created it.
 */
public class NGLContext {

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface offscreenSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface currentSurface = EGL14.EGL_NO_SURFACE;
    private final SparseArray<EGLSurface> surfaces = new SparseArray<>();
    private int nextHandle;

    public void create() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers at indices 0 and 1; neither is read
        // afterwards.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new NGLException("Unable to initialize EGL");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is asked for. eglChooseConfig can succeed with count 0
        // when nothing matched, so both results are checked.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new NGLException("No EGL config for RGBA8888 and GLES 2");
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new NGLException("Unable to create an EGL context");
        }
        // A 1x1 size is enough because the pbuffer only gives the context something to be current
        // on while programs render into image framebuffers.
        offscreenSurface = EGL14.eglCreatePbufferSurface(display, config,
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        makeCurrent(offscreenSurface);
    }

    /**
     * Makes the window surface of handle current; an unknown handle makes the offscreen one current.
     */
    public void makeCurrent(int handle) {
        makeCurrent(surfaces.get(handle, offscreenSurface));
    }

    private void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new NGLException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
        // Kept so that swapBuffers, setPresentationTime and destroySurface know which surface is
        // bound without asking EGL.
        currentSurface = surface;
    }

    public int createWindowSurface(Surface surface) {
        EGLSurface windowSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                new int[] {EGL14.EGL_NONE}, 0);
        if (windowSurface == null || windowSurface == EGL14.EGL_NO_SURFACE) {
            throw new NGLException("Unable to create a window surface");
        }
        // Handles start at 0 and are never reused, so a destroyed handle stays unknown rather than
        // naming a newer surface.
        int handle = nextHandle++;
        surfaces.put(handle, windowSurface);
        return handle;
    }

    public void destroySurface(int handle) {
        EGLSurface surface = surfaces.get(handle);
        if (surface != null) {
            surfaces.remove(handle);
            // A current surface is swapped for the pbuffer first, so the context never stays bound
            // to a surface that is being destroyed.
            if (surface == currentSurface) {
                makeCurrent(offscreenSurface);
            }
            EGL14.eglDestroySurface(display, surface);
        }
    }

    /**
     * The time, in nanoseconds, of the frame the next swapBuffers sends.
     */
    public void setPresentationTime(long nanos) {
        EGLExt.eglPresentationTimeANDROID(display, currentSurface, nanos);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(display, currentSurface);
    }

    public void release() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Unbinding first lets the surfaces and the context be destroyed right away, instead of
        // lingering while they are current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        for (int i = 0; i < surfaces.size(); i++) {
            EGL14.eglDestroySurface(display, surfaces.valueAt(i));
        }
        surfaces.clear();
        if (offscreenSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, offscreenSurface);
            offscreenSurface = EGL14.EGL_NO_SURFACE;
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        currentSurface = EGL14.EGL_NO_SURFACE;
    }

    public void terminate() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // eglReleaseThread drops this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
    }
}
