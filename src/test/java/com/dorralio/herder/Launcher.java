/*
 * Runs the boot activity on an 800 by 480 landscape configuration and drives by hand what a device
 * would do for it. The surface callbacks are fired, EGL is initialised, and the lifecycle tick
 * runs until a lifeCycleEvent whose first argument is 11 is recorded. Every recorded engine call
 * and the EGL result are then printed; nothing is asserted.
 */
package com.dorralio.herder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.dorralio.host.ShadowCDAndroidNativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game as Android starts it, with Robolectric as the host and the stand-ins in stubs/
 * as engine, GPU and screen: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Launcher {
    @Test
    public void start() throws Exception {
        CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(boot.mView).getFakeSurfaceHolder();
        // Robolectric does not call surfaceCreated on its own, so each registered callback gets it
        // here, followed by surfaceChanged with the view's size in RGB_565.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, boot.mView.getWidth(), boot.mView.getHeight());
        boolean egl = boot.initializeEGL();
        boot.setLifeCycleTick(true);
        // The tick posts its events from another thread, so the recorder is polled every
        // millisecond.
        while (ShadowCDAndroidNativeCalls.calls("lifeCycleEvent").stream().noneMatch(call -> call.args.get(0).equals(11))) {
            Thread.sleep(1);
        }
        boot.setLifeCycleTick(false);
        // After the tick is stopped, idling the dispatcher thread's looper runs work still queued
        // there before the calls are printed.
        shadowOf(boot.mLifeCycleDispatcherThread.getLooper()).idle();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls()) {
            System.out.println(call);
        }
        System.out.println("initializeEGL: " + egl);
    }
}
