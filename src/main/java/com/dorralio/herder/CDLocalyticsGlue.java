/*
 * Wraps one analytics session for native callers. startSession opens the session and uploads,
 * onResume reopens it, and onPause closes and uploads it; every tagging call is skipped until
 * startSession has run. Event attributes are built in two maps, values and properties. Callers
 * fill them with newMap or newPropertiesMap followed by the put methods, then send them with one
 * of the tagEventWith methods.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.os.Bundle;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;

public class CDLocalyticsGlue {
    private Activity activity;
    private LocalyticsSession localyticsSession = null;
    private HashMap<String, String> values;
	private HashMap<String, String> properties;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public void onResume() {
        if (localyticsSession != null)
            localyticsSession.open();
    }

    public void onPause() {
        if (localyticsSession != null) {
            localyticsSession.close();
            localyticsSession.upload();
        }
    }

    public void startSession(String localyticsAppKey) {
        localyticsSession = new LocalyticsSession(activity.getApplicationContext(), localyticsAppKey);
        localyticsSession.open();
        localyticsSession.upload();
    }

    public void tagEvent(String eventName) {
        if (localyticsSession != null) {
            localyticsSession.tagEvent(eventName);
        }
    }

    public void tagScreen(String screenName) {
        if (localyticsSession != null) {
            localyticsSession.tagScreen(screenName);
        }
    }

    public void newMap() {
        // Replaces the map rather than clearing it; without this call, earlier entries stay and
        // are resent with every later tagEventWithMap call.
        values = new HashMap<String, String>();
    }

    public void mapPut(String key, String value) {
        // Puts made before newMap are dropped.
        if (values != null) {
            values.put(key, value);
        }
    }

    public void newPropertiesMap() {
        properties = new HashMap<String, String>();
    }

    public void mapPropertiesPut(String key, String value) {
        if (properties != null) {
            properties.put(key, value);
        }
    }

    public void tagEventWithMap(String eventName){
        if (localyticsSession != null) {
            localyticsSession.tagEvent(eventName, values);
        }
    }

    public void tagEventWithMapAndProperties(String eventName){
        if (localyticsSession != null) {
            localyticsSession.tagEvent(eventName, values, properties);
        }
    }
}
