/*
 * Bridges the Facebook Android SDK to the native game. It keeps one Facebook client and one async
 * runner, both built in onCreate, and reports login and request-dialog outcomes by passing the
 * ANDROID_DELIVER_FACEBOOK_* codes to the static native deliver methods. The access token and its
 * expiry are mirrored in the activity's private preferences under "fb_access_token" and
 * "fb_access_expires". That lets authorize reuse a saved session before showing the login dialog,
 * lets onResume refresh it, and lets logout clear it. onCreate must run before any other method,
 * and the host activity must forward onActivityResult so the login dialog can finish.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class CDFacebookGlue {
    private static final String TAG = "DorraLio";

    private Facebook facebook = null;
    private AsyncFacebookRunner mAsyncRunner;

    private Activity activity;
    private SharedPreferences mPrefs;

    /**
     * Last token and expiry read from the client; each success path sets them together with the
     * preferences and the native delivery.
     */
    private String accessToken;
    private long accessExpires;

    public void onCreate(Activity activity, Bundle savedInstanceState, String facebookAppID) {
        this.activity = activity;
        // getPreferences returns a preferences file private to this activity, so the saved token
        // is shared only by code using this same activity.
        mPrefs = activity.getPreferences(Context.MODE_PRIVATE);

        facebook = new Facebook(facebookAppID);
        if (facebook == null)
            Log.e(TAG, "CDFacebookGlue.onCreate() facebook = NULL!!");

        mAsyncRunner = new AsyncFacebookRunner(facebook);
    }

    public void onResume() {

        // Asks the SDK to refresh the token if it is due. Only the completion path saves the fresh
        // token and expiry and sends them to native code.
        if (facebook != null)
            facebook.extendAccessTokenIfNeeded(activity, new Facebook.ServiceListener() {

                public void onComplete(Bundle values) {
                    SharedPreferences.Editor editor = mPrefs.edit();

                    accessToken = facebook.getAccessToken();
                    editor.putString("fb_access_token", accessToken);
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);

                    accessExpires = facebook.getAccessExpires();
                    editor.putLong("fb_access_expires", accessExpires);
                    CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);

                    // commit writes both edits synchronously; native code has already received the
                    // token and expiry by this point.
                    editor.commit();
                }

                public void onFacebookError(FacebookError e) {
                }

                public void onError(Error e) {
                }
            });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Hands the login activity's result to the SDK, which then calls the DialogListener
        // registered in authorize; facebook must already be set by onCreate.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    public void authorize() {

        // Runs on the UI thread because it may open the SDK login dialog; results reach native
        // code through the deliver calls, not a return value.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                String access_token = mPrefs.getString("fb_access_token", null);
                // 0 is the getLong default, so it means no stored expiry and leaves the client's
                // own expiry untouched.
                long expires = mPrefs.getLong("fb_access_expires", 0);
                if (access_token != null) {
                    facebook.setAccessToken(access_token);
                }
                if (expires != 0) {
                    facebook.setAccessExpires(expires);
                }

                // Restored session is usable: deliver the token, then the expiry, then success
                // true, so native code holds the credentials before it sees the success flag.
                if (facebook.isSessionValid()) {
                    SharedPreferences.Editor editor = mPrefs.edit();

                    accessToken = facebook.getAccessToken();
                    editor.putString("fb_access_token", accessToken);
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);

                    accessExpires = facebook.getAccessExpires();
                    editor.putLong("fb_access_expires", accessExpires);
                    CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);

                    CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);

                    editor.commit();
                } else {
                    // No usable saved session, so the login dialog is opened. On completion the
                    // same token, expiry, success sequence as above is sent and saved; each other
                    // outcome sends one value.
                    facebook.authorize(activity, new Facebook.DialogListener() {

                        public void onComplete(Bundle values) {
                            SharedPreferences.Editor editor = mPrefs.edit();

                            accessToken = facebook.getAccessToken();
                            editor.putString("fb_access_token", accessToken);
                            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, accessToken);

                            accessExpires = facebook.getAccessExpires();
                            editor.putLong("fb_access_expires", accessExpires);
                            CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_EXPIRES, accessExpires);

                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);

                            editor.commit();
                        }

                        public void onFacebookError(FacebookError e) {
                            Log.e(TAG, "facebook.authorize.DialogListener.onFacebookError()");
                            // SDK errors go under the error-message code, while dialog failures
                            // below use the separate dialog-error code.
                            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, e.getMessage());
                        }

                        public void onError(DialogError e) {
                            Log.e(TAG, "facebook.authorize.DialogListener.onError()");
                            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG, e.getMessage());
                        }

                        public void onCancel() {
                            Log.i(TAG, "facebook.authorize.DialogListener.onCancel()");
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_CANCELED, true);
                        }

                    });
                }
            }
        });
    }

    public boolean isSessionValid() {
        // Reads the client's in-memory session state; the saved preferences are not consulted
        // here.
        return facebook.isSessionValid();
    }

    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException
    {
        // Synchronous Graph call on the calling thread that returns the raw response body; IO and
        // URL exceptions propagate to the caller.
        return facebook.request(graphPath, params, httpMethod);
    }

    public String request(String graphPath) throws MalformedURLException, IOException
    {
        return facebook.request(graphPath);
    }

    /**
     * Clears the saved token first so a later authorize cannot restore it, then starts the SDK
     * logout asynchronously. The string "true" is returned at once, before that logout completes.
     */
    public String logout() throws MalformedURLException, IOException
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("fb_access_token");
        editor.remove("fb_access_expires");
        editor.commit();

        mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, final Object state) {
            }

            public void onIOException(IOException e, final Object state) {
            }

            public void onFileNotFoundException(FileNotFoundException e,final Object state) {
            }

            public void onMalformedURLException(MalformedURLException e,final Object state) {
            }

            public void onFacebookError(FacebookError e, final Object state) {
            }
        });

        return "true";
    }

    public void joinRequestDialog(String message, String toID) {

        // Built on the caller's thread and captured as final so the UI-thread runnable below can
        // pass it to the dialog.
        final Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("to", toID);

        activity.runOnUiThread(new Runnable() {

            public void run() {
                // Opens the "apprequests" dialog with the message and recipient id; outcomes map
                // to the join success and join canceled codes, or to the same two error codes used
                // by authorize.
                facebook.dialog(activity, "apprequests", params, new Facebook.DialogListener() {

                    public void onComplete(Bundle values) {
                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS, true);
                    }

                    public void onFacebookError(FacebookError e) {
                        Log.e(TAG, "facebook.joinRequestDialog.DialogListener.onFacebookError()");
                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, e.getMessage());
                    }

                    public void onError(DialogError e) {
                        Log.e(TAG, "facebook.joinRequestDialog.DialogListener.onError()");
                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG, e.getMessage());
                    }

                    public void onCancel() {
                        Log.i(TAG, "facebook.joinRequestDialog.DialogListener.onCancel()");
                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
                    }
                });
            }
        });
    }
}
