/*
 * Stand-in for Localytics' analytics session (com.localytics.android.LocalyticsSession), which no
 * registry here serves and whose server can't be had. It records what an open session is told, in
 * order, and upload() hands the records to the absent server by logging each one.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "Localytics";

    private final String appKey;
    private final List<String> records = new ArrayList<String>();
    private boolean open = false;

    public LocalyticsSession(Context context, String appKey) {
        this.appKey = appKey;
    }

    public synchronized void open() {
        if (!open) {
            open = true;
            records.add("open");
        }
    }

    public synchronized void close() {
        if (open) {
            open = false;
            records.add("close");
        }
    }

    public void tagEvent(String event) {
        tagEvent(event, null, null);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, null);
    }

    public synchronized void tagEvent(String event, Map<String, String> attributes, Map<String, String> properties) {
        if (open) {
            records.add("event " + event + " attributes=" + attributes + " properties=" + properties);
        }
    }

    public synchronized void tagScreen(String screen) {
        if (open) {
            records.add("screen " + screen);
        }
    }

    public synchronized void upload() {
        for (String record : records) {
            Log.i(TAG, appKey + ": " + record);
        }
        records.clear();
    }
}
