/*
 * Stand-in for Android's EGLImpl (the GPU is a device, not rebuilt), loaded ahead of android-all's
 * copy, which needs native code. A small EGL 1.4 device with a fixed list of configs: it chooses,
 * creates and makes current as EGL does, sizes a window surface from the SurfaceHolder's frame and
 * counts buffer swaps. It is loaded outside Robolectric's sandbox, so it reaches android classes by
 * reflection only.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int ES1_BIT = 1;
    private static final int ES2_BIT = 4;

    /** Each config: renderable type, red, green, blue, alpha, depth, stencil, native visual. */
    private static final int[][] CONFIGS = {
        { ES1_BIT, 5, 6, 5, 0, 16, 0, 4 },
        { ES1_BIT | ES2_BIT, 5, 6, 5, 0, 16, 0, 4 },
        { ES1_BIT | ES2_BIT, 8, 8, 8, 8, 24, 8, 1 },
        { ES1_BIT | ES2_BIT, 5, 6, 5, 0, 24, 0, 4 },
    };

    private static final class Config extends EGLConfig {
        final int id;

        Config(int id) {
            this.id = id;
        }
    }

    private static final class Surface extends EGLSurface {
        final int configId;
        final int width;
        final int height;

        Surface(int configId, int width, int height) {
            this.configId = configId;
            this.width = width;
            this.height = height;
        }
    }

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final Config[] configs = new Config[CONFIGS.length];
    private boolean initialized = false;
    private int error = EGL_SUCCESS;
    private long contexts = 0;
    /**
     * The current context and surfaces are one set per EGLImpl, shared by every thread. EGL keeps
     * them per thread, so here a context made current on one thread also reads as current on all
     * others.
     */
    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL_NO_SURFACE;
    private int swaps = 0;

    public EGLImpl() {
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new Config(i + 1);
        }
    }

    /** Buffer swaps made so far (tests read it by reflection). */
    public synchronized int getSwapCount() {
        return swaps;
    }

    private boolean fail(int code) {
        error = code;
        return false;
    }

    private boolean ready(EGLDisplay dpy) {
        if (dpy != display) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (!initialized) {
            return fail(EGL_NOT_INITIALIZED);
        }
        error = EGL_SUCCESS;
        return true;
    }

    private boolean ready(EGLDisplay dpy, EGLConfig config) {
        return ready(dpy) && (config instanceof Config || fail(EGL_BAD_CONFIG));
    }

    /** The config's value of an attribute, or null for one this device does not know. */
    private static Integer attribute(Config config, int attribute) {
        int[] c = CONFIGS[config.id - 1];
        switch (attribute) {
        case EGL_CONFIG_ID: return config.id;
        case EGL_RENDERABLE_TYPE: return c[0];
        case EGL_RED_SIZE: return c[1];
        case EGL_GREEN_SIZE: return c[2];
        case EGL_BLUE_SIZE: return c[3];
        case EGL_ALPHA_SIZE: return c[4];
        case EGL_DEPTH_SIZE: return c[5];
        case EGL_STENCIL_SIZE: return c[6];
        case EGL_NATIVE_VISUAL_ID: return c[7];
        case EGL_BUFFER_SIZE: return c[1] + c[2] + c[3] + c[4];
        case EGL_SURFACE_TYPE: return EGL_WINDOW_BIT | EGL_PBUFFER_BIT;
        case EGL_CONFIG_CAVEAT: return EGL_NONE;
        case EGL_NATIVE_RENDERABLE: return 1;
        case EGL_COLOR_BUFFER_TYPE: return EGL_RGB_BUFFER;
        case EGL_SAMPLES: case EGL_SAMPLE_BUFFERS: case EGL_LEVEL: return 0;
        default: return null;
        }
    }

    private static boolean matches(Config config, int attribute, int wanted) {
        Integer value = attribute(config, attribute);
        if (wanted == EGL_DONT_CARE || value == null) {
            return true;
        }
        switch (attribute) {
        case EGL_RENDERABLE_TYPE: case EGL_SURFACE_TYPE:
            return (value & wanted) == wanted;
        case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
        case EGL_DEPTH_SIZE: case EGL_STENCIL_SIZE: case EGL_BUFFER_SIZE: case EGL_SAMPLES: case EGL_SAMPLE_BUFFERS:
            return value >= wanted;
        default:
            return value == wanted;
        }
    }

    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, EGLConfig[] out, int size, int[] num) {
        if (!ready(dpy)) {
            return false;
        }
        int n = 0;
        for (Config config : configs) {
            boolean ok = true;
            for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
                ok &= matches(config, attribList[i], attribList[i + 1]);
            }
            // Matches come out in CONFIGS order, not sorted by EGL's rules, which put larger
            // colour buffers first. For example, asking only for red size 5 yields the ES1-only
            // 565 config first here, where EGL would rank the 8888 config ahead of it.
            if (ok && (out == null || n < size)) {
                if (out != null) {
                    out[n] = config;
                }
                n++;
            }
        }
        num[0] = n;
        return true;
    }

    public synchronized boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] out, int size, int[] num) {
        return eglChooseConfig(dpy, null, out, size, num);
    }

    public synchronized boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
        if (!ready(dpy, config)) {
            return false;
        }
        Integer v = attribute((Config) config, attribute);
        if (v == null) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = v;
        return true;
    }

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        error = EGL_SUCCESS;
        return display;
    }

    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] version) {
        if (dpy != display) {
            return fail(EGL_BAD_DISPLAY);
        }
        initialized = true;
        error = EGL_SUCCESS;
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    public synchronized boolean eglTerminate(EGLDisplay dpy) {
        if (dpy != display) {
            return fail(EGL_BAD_DISPLAY);
        }
        // Current state is dropped at once here, and eglDestroyContext does the same for its
        // context. EGL instead keeps a context or surface current until it is released and only
        // then frees it.
        initialized = false;
        currentContext = EGL_NO_CONTEXT;
        currentDraw = currentRead = EGL_NO_SURFACE;
        error = EGL_SUCCESS;
        return true;
    }

    /** The window is a SurfaceHolder: the surface takes the size of its frame. */
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object window, int[] attribList) {
        if (!ready(dpy, config)) {
            return EGL_NO_SURFACE;
        }
        try {
            Object frame = window.getClass().getMethod("getSurfaceFrame").invoke(window);
            int width = (Integer) frame.getClass().getMethod("width").invoke(frame);
            int height = (Integer) frame.getClass().getMethod("height").invoke(frame);
            return new Surface(((Config) config).id, width, height);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
    }

    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList) {
        int width = 0;
        int height = 0;
        for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
            if (attribList[i] == EGL_WIDTH) {
                width = attribList[i + 1];
            } else if (attribList[i] == EGL_HEIGHT) {
                height = attribList[i + 1];
            }
        }
        return ready(dpy, config) ? new Surface(((Config) config).id, width, height) : EGL_NO_SURFACE;
    }

    public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attribList) {
        fail(EGL_BAD_NATIVE_PIXMAP);
        return EGL_NO_SURFACE;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext, int[] attribList) {
        if (!ready(dpy, config)) {
            return EGL_NO_CONTEXT;
        }
        return new EGLContextImpl(++contexts);
    }

    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (!ready(dpy)) {
            return false;
        }
        if (context == currentContext) {
            currentContext = EGL_NO_CONTEXT;
        }
        return true;
    }

    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) {
            return false;
        }
        return surface instanceof Surface || fail(EGL_BAD_SURFACE);
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (!ready(dpy)) {
            return false;
        }
        boolean none = context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE;
        // Only the object types are checked. EGL gives EGL_BAD_MATCH when the context and surfaces
        // are incompatible; here any context and surfaces made by this class are accepted
        // together.
        if (!none && (!(context instanceof EGLContextImpl) || !(draw instanceof Surface) || !(read instanceof Surface))) {
            return fail(EGL_BAD_MATCH);
        }
        currentContext = context;
        currentDraw = draw;
        currentRead = read;
        return true;
    }

    public synchronized boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) {
        if (!ready(dpy)) {
            return false;
        }
        if (!(surface instanceof Surface)) {
            return fail(EGL_BAD_SURFACE);
        }
        if (attribute == EGL_CONFIG_ID) {
            value[0] = ((Surface) surface).configId;
        } else if (attribute == EGL_WIDTH) {
            value[0] = ((Surface) surface).width;
        } else if (attribute == EGL_HEIGHT) {
            value[0] = ((Surface) surface).height;
        } else {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        return true;
    }

    public synchronized boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) {
        if (!ready(dpy)) {
            return false;
        }
        if (!(context instanceof EGLContextImpl)) {
            return fail(EGL_BAD_CONTEXT);
        }
        if (attribute != EGL_CONFIG_ID) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        // This is always 1, the first config's id, whatever config the context was made with; EGL
        // gives that config's id.
        value[0] = 1;
        return true;
    }

    public synchronized String eglQueryString(EGLDisplay dpy, int name) {
        if (!ready(dpy)) {
            return null;
        }
        switch (name) {
        case EGL_VENDOR: return "Herder test GPU";
        case EGL_VERSION: return "1.4 Herder test GPU";
        case EGL_EXTENSIONS: return "EGL_KHR_image_base EGL_ANDROID_image_native_buffer";
        default:
            fail(EGL_BAD_PARAMETER);
            return null;
        }
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) {
            return false;
        }
        if (!(surface instanceof Surface)) {
            return fail(EGL_BAD_SURFACE);
        }
        swaps++;
        return true;
    }

    public synchronized boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object pixmap) {
        return ready(dpy) && fail(EGL_BAD_NATIVE_PIXMAP);
    }

    public synchronized int eglGetError() {
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return initialized ? display : EGL_NO_DISPLAY;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? currentRead : currentDraw;
    }

    public synchronized boolean eglReleaseThread() {
        // This does nothing, while EGL releases the calling thread's current context;
        // currentContext is left as it was.
        return true;
    }

    public synchronized boolean eglWaitGL() {
        return true;
    }

    public synchronized boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
