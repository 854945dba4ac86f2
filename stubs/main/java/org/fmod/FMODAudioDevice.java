/*
 * Stand-in for FMOD's audio device (org.fmod.FMODAudioDevice, proprietary, served by no registry).
 * The real one feeds FMOD's mixer to Android's AudioTrack; this one only keeps and logs its state.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    private boolean mRunning = false;

    public synchronized void start() {
        mRunning = true;
        Log.i("FMOD", "audio device started");
    }

    public synchronized void stop() {
        if (mRunning) {
            mRunning = false;
            Log.i("FMOD", "audio device stopped");
        }
    }
}
