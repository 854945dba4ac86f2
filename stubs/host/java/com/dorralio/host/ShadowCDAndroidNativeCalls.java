/*
 * Stand-in for the native engine (libherder with FMOD's libfmodex and libfmodevent), a whole engine
 * that is not rebuilt here. Registered as the shadow of CDAndroidNativeCalls in
 * robolectric.properties, it records each native call with its arguments, in order and from any
 * thread, logs it, and answers key and touch events as not consumed unless a test says otherwise.
 */
package com.dorralio.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.herder.CDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CDAndroidNativeCalls.class)
public class ShadowCDAndroidNativeCalls {

    /** One call into the engine: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    public static volatile boolean consumeKeys = false;
    public static volatile boolean consumeTouches = false;

    /** The calls received so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls received so far to the named native method. */
    public static synchronized List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    /** Forgets the calls so far and answers as not consumed again (tests call it before each). */
    public static synchronized void reset() {
        calls.clear();
        consumeKeys = false;
        consumeTouches = false;
    }

    private static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.v("Engine", call.toString());
    }

    @Implementation
    protected static void deliverHTTPResults(long process, byte[] data, int responseCode, String responseMessage, String contentType) {
        record("deliverHTTPResults", process, data, responseCode, responseMessage, contentType);
    }

    @Implementation
    protected static void setHTTPProcessInstance(long process, Object instance) {
        record("setHTTPProcessInstance", process, instance);
    }

    @Implementation
    protected static void lifeCycleEvent(int event, Object arg1, Object arg2, int arg3, int arg4, int arg5, int arg6) {
        record("lifeCycleEvent", event, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Implementation
    protected static boolean onKeyEvent(int kind, int action, int keyCode, int repeatCount, int metaState, int flags, int scanCode, int unicodeChar, String characters, long eventTime) {
        record("onKeyEvent", kind, action, keyCode, repeatCount, metaState, flags, scanCode, unicodeChar, characters, eventTime);
        return consumeKeys;
    }

    @Implementation
    protected static boolean onTouchEvent(int pointerIndex, int pointerCount, int action, int pointerId, int changedPointerId, float x, float y, long eventTime, boolean historical, int historyIndex, int historySize) {
        record("onTouchEvent", pointerIndex, pointerCount, action, pointerId, changedPointerId, x, y, eventTime, historical, historyIndex, historySize);
        return consumeTouches;
    }

    @Implementation
    protected static void deliverLong(int dataType, long data) {
        record("deliverLong", dataType, data);
    }

    @Implementation
    protected static void deliverString(int dataType, String data) {
        record("deliverString", dataType, data);
    }

    @Implementation
    protected static void deliverBoolean(int dataType, boolean data) {
        record("deliverBoolean", dataType, data);
    }

    @Implementation
    protected static void deliverPurchaseResponse(boolean success, String revNum, String productId, String receipt) {
        record("deliverPurchaseResponse", success, revNum, productId, receipt);
    }

    @Implementation
    protected static void onCreate(Activity activity, Bundle savedInstanceState) {
        record("onCreate", activity, savedInstanceState);
    }

    @Implementation
    protected static void onStart(Activity activity) {
        record("onStart", activity);
    }

    @Implementation
    protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("onActivityResult", activity, requestCode, resultCode, data);
    }

    @Implementation
    protected static void onPause() {
        record("onPause");
    }

    @Implementation
    protected static void onResume() {
        record("onResume");
    }

    @Implementation
    protected static void onStop() {
        record("onStop");
    }

    @Implementation
    protected static void onDestroy() {
        record("onDestroy");
    }

    @Implementation
    protected static void onSensorChanged(int sensor, long eventTime, float x, float y, float z) {
        record("onSensorChanged", sensor, eventTime, x, y, z);
    }

    @Implementation
    protected static void initalizeEGLSuccessful(int width, int height, int offsetX, int offsetY, int correctedWidth, int correctedHeight) {
        record("initalizeEGLSuccessful", width, height, offsetX, offsetY, correctedWidth, correctedHeight);
    }
}
