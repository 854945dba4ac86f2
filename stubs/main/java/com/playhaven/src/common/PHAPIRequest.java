/*
 * Stand-in for the PlayHaven SDK's PHAPIRequest (ad service, served by no registry here): a request
 * made for an activity with the token and secret of PHConfig, answered later on the main thread.
 */
package com.playhaven.src.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class PHAPIRequest {
    protected final Activity activity;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected PHAPIRequest(Activity activity) {
        this.activity = activity;
    }

    /** Why PlayHaven would refuse this request, or null when it can be made. */
    protected static String refusal() {
        if (PHConfig.token == null || PHConfig.token.isEmpty()) {
            return "no PlayHaven token set";
        }
        if (PHConfig.secret == null || PHConfig.secret.isEmpty()) {
            return "no PlayHaven secret set";
        }
        return null;
    }

    public abstract void send();
}
