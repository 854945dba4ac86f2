/*
 * Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android), whose sign-in
 * needs Facebook's servers. It keeps the session, signs in through a plain dialog of its own, and
 * makes real Graph requests to the address in the system property facebook.graph.url.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {
    private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken = null;
    private long accessExpires = 0;

    /**
     * Accepts a null app id, unlike the SDK's constructor, which throws IllegalArgumentException;
     * here the check waits until authorize.
     */
    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    private Bundle session() {
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf((accessExpires - System.currentTimeMillis()) / 1000));
        return values;
    }

    /** Asks the user to sign in with a dialog; logging in starts a new session. */
    public void authorize(Activity activity, final DialogListener listener) {
        if (appId == null || appId.isEmpty()) {
            listener.onFacebookError(new FacebookError("No Facebook app id"));
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Sign in to Facebook")
                .setPositiveButton("Log in", (dialog, which) -> {
                    accessToken = UUID.randomUUID().toString();
                    accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
                    listener.onComplete(session());
                })
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /** Sign-in happens in this class's own dialog, so no other activity returns a result here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        // Returns false on a dead session, while the SDK returns true when no refresh is due and
        // reaches the Facebook app's service only for a valid session last refreshed over a day
        // ago.
        if (!isSessionValid()) {
            return false;
        }
        accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
        listener.onComplete(session());
        return true;
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /** Sends the params, with the access token, to the Graph server and returns its answer. */
    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
        Bundle all = new Bundle(params);
        // Adds the token whenever one is set, even past expiry; the SDK adds it only while
        // isSessionValid() holds, and also sends format=json, which this stub leaves out.
        if (accessToken != null) {
            all.putString("access_token", accessToken);
        }
        StringBuilder query = new StringBuilder();
        for (String key : all.keySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(all.get(key)), "UTF-8"));
        }
        String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + graphPath;
        boolean get = "GET".equals(httpMethod);
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
        try {
            connection.setRequestMethod(httpMethod);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                return new String(body.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Shows the action's dialog with its params; sending completes it with a request id. */
    public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
        StringBuilder text = new StringBuilder();
        for (String key : params.keySet()) {
            text.append(key).append(": ").append(params.get(key)).append('\n');
        }
        new AlertDialog.Builder(context)
                .setTitle(action)
                .setMessage(text.toString().trim())
                .setPositiveButton("Send", (dialog, which) -> {
                    Bundle values = new Bundle();
                    // The request id is a random UUID made here, not values returned from
                    // Facebook's web dialog as in the SDK.
                    values.putString("request", UUID.randomUUID().toString());
                    listener.onComplete(values);
                })
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }
}
