/*
 * Stand-in for the PlayHaven SDK's PHPublisherOpenRequest (ad service, served by no registry here):
 * opens the PlayHaven session with the token and secret.
 */
package com.playhaven.src.publishersdk.open;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest extends PHAPIRequest {

    public PHPublisherOpenRequest(Activity activity) {
        super(activity);
    }

    public void send() {
        final String reason = refusal();
        mainHandler.post(() -> {
            if (reason != null) {
                Log.e("PlayHaven", "open request failed: " + reason);
            } else {
                Log.i("PlayHaven", "session opened for token " + PHConfig.token);
            }
        });
    }
}
