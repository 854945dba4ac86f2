package com.dorralio.herder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Defines all native global values and handles calls from Java to C++.
 */
public class CDAndroidNativeCalls {

	/** Delivers String containing the facebook access token. */
	public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN = 1;

	/** Delivers long the facebook login expiration. */
	public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES = 2;

	/** Delivers boolean that TRUE when facebook login was successful. */
	public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS = 3;

	/** Delivers boolean that TRUE when facebook login was canceled. */
	public static final int ANDROID_DELIVER_FACEBOOK_CANCELED = 4;
	
	/** Delivers String containing the facebook dialog error.  */
	public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG = 5;
		
	/** Delivers String containing the facebook error message.  */
	public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG = 6;

	/** Delivers boolean that TRUE when facebook join was successful. */
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS = 7;

	/** Delivers boolean that TRUE when facebook join was canceled. */
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED = 8;


	/** Delivers string response from google purchase library */
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE = 9;

	/** Delivers string response from google purchase library */
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED = 10;

	/** Delivers string response from google purchase library */
	public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE = 11;
	
	/** Delivers boolean value true when it is time to clear all existing entitlements. */
	public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS = 12;

	/** Delivers string SKU entitlement from google purchase library */
	public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU = 13;
	
	/** Delivers boolean value true when it is time to end all entitlements. */
	public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS = 14;



	/** Delivers boolean that TRUE when gamecircle is ready. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_READY = 15;

	/** Delivers ASCII string containing the achievement description. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION = 16;

	/** Delivers ASCII string containing the achievement title. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE = 17;

	/** Delivers integer containing the achievement points. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS = 18;

	/** Delivers double containing the achievement progress from 0 --> 1. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS = 19;

	/** Delivers boolean indicating whether this acheivement is should be hidden before being unlocked. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN = 20;

	/** Delivers boolean indicating whether the acheivement being delivered is unlocked. */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED = 21;

	/** Delivers NO data (Just indicates that fetchAchievements is done downloading all current achievement data). */
	public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE = 22;

	/** Delivers value from the AmazonGamesClient */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR = 23;

	/** Delivers value from the AmazonGamesClient */
	public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS = 24;

	/** Delivers NO data (Just indicates that all achievement updates are done and we should quit C++ and go back to menu). */
	public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE = 25;



	/** Goto main menu. */
	public static final int ANDROID_DELIVER_EXIT_GAME = 26;
	
	/** Delivers String containing a response from the Playhaven library. */
	public static final int ANDROID_DELIVER_PLAYHAVEN_STRING = 27;
	
	
	// Purchase item description
	public static native void deliverPurchaseItemDescription(String numItems, String sku, String title, String description, String price, String currency);
	
	/**
	 * Returns HTTP data to native code. The long identifies the native request that the bytes
	 * belong to.
	 */
	public static native void deliverHTTPResults(long theHTTPRequestProcess, byte[] theData, int theResponseCode, String theResponseMessage, String theContentType);
	/**
	 * Pairs a native HTTP process handle, held as a long, with a Java object.
	 */
	public static native void setHTTPProcessInstance(long theHTTPProcess, Object theInstance);

	public static native void lifeCycleEvent(int theEvent, Object theArg1, Object theArg2, int theArg3, int theArg4, int theArg5, int theArg6);

	/**
	 * KeyEvent fields are passed as primitives. The boolean result suits Android's "event
	 * consumed" return value.
	 */
	public static native boolean onKeyEvent (int theKind, int theAction, int theKeyCode, int theRepeatCount, int theMetaState, int theFlags, int theScanCode, int theUnicodeChar, String theCharacters, long theEventTime);
	/**
	 * MotionEvent fields are passed as primitives, with one X/Y pair per call.
	 */
	public static native boolean onTouchEvent (int thePointerIndex, int thePointerCount, int theAction, int thePointerId, int theChangedPointerId, float theX, float theY, long theEventTime, boolean theHistorical, int theHistoryIndex, int theHistorySize);

	/**
	 * The Google Play public key comes from native code, not from Java.
	 */
	public static native String returnGooglePlayPublicKey();
	
	
	/** Delivers an integer value to native code. */
	public static native void deliverLong(int dataType, long data);

	/** Delivers a double value to native code. */
	public static native void deliverDouble(int dataType, double data);

	/** Delivers a String value to native code. */
	public static native void deliverString(int dataType, String data);
	
	/** Delivers a boolean value to native code. */
	public static native void deliverBoolean(int dataType, boolean data);
	
	// Purchase response
	public static native void deliverPurchaseResponse(boolean theSuccess, String theRevNum, String theProductId, String receiptString);

	/**
	 * These mirror the Activity lifecycle callbacks and should be called in Android's order.
	 */
	public static native void onCreate(Activity activity, Bundle savedInstanceState);
	public static native void onStart(Activity activity);
	public static native void onActivityResult( Activity activity, int requestCode, int resultCode, Intent data);
	public static native void onPause();
	public static native void onResume();
	public static native void onStop();
	public static native void onDestroy();
	/**
	 * eventTimeInMS is in milliseconds. x, y and z are the three sensor axes.
	 */
	public static native void onSensorChanged(int sensor, long eventTimeInMS, float x, float y, float z);
	/**
	 * Reports the surface size and the centred aspect-corrected rectangle inside it.
	 */
	public static native void initalizeEGLSuccessful(int width, int height, int offsetX, int offsetY, int correctedWidth, int correctedHeight);
}
