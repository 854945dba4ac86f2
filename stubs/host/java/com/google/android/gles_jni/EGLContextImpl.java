/*
 * Stand-in for Android's EGLContextImpl (the GPU is a device, not rebuilt): the same context handle
 * without the GLImpl, whose native code is not on this host. Loaded ahead of android-all's copy.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
