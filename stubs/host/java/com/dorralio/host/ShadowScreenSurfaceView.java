/*
 * Stand-in for the device's screen. Robolectric's SurfaceView holder has no Surface and no frame;
 * this one's holder gives a valid Surface and a frame of the view's size, and tests still fire
 * surfaceCreated, surfaceChanged and surfaceDestroyed to the callbacks added to it.
 */
package com.dorralio.host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final ScreenHolder holder = new ScreenHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** The screen's one surface, kept for good as the device keeps its display. */
    private static Surface surface = null;

    /** The holder of the screen's surface. */
    public class ScreenHolder extends FakeSurfaceHolder {
        @Override
        public Surface getSurface() {
            synchronized (ShadowScreenSurfaceView.class) {
                if (surface == null) {
                    surface = new Surface(new SurfaceTexture(0));
                }
                return surface;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
