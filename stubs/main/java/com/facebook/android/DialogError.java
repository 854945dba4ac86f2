/*
 * Stand-in for the old Facebook Android SDK's DialogError: a Facebook dialog that failed to show.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
