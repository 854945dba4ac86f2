/*
 * Stand-in for the PlayHaven SDK's PHSession (ad service, served by no registry here): marks the
 * activity in front, whose time counts toward the PlayHaven session.
 */
package com.playhaven.src.common;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

public class PHSession {
    private static Activity current = null;
    private static long since = 0;

    public static synchronized void register(Activity activity) {
        current = activity;
        since = SystemClock.elapsedRealtime();
        Log.i("PlayHaven", "session registered for " + activity);
    }

    public static synchronized void unregister(Activity activity) {
        if (current == activity) {
            Log.i("PlayHaven", "session unregistered for " + activity + " after " + (SystemClock.elapsedRealtime() - since) + " ms");
            current = null;
        }
    }
}
