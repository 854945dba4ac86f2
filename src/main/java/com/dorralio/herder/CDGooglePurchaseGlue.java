/*
 * Connects the in-app billing classes to native code. initGlue must run after onCreate and before
 * startTransaction. On the UI thread it builds a Handler, a purchase observer and the billing
 * service, registers the observer with ResponseHandler and checks billing support. Purchase and
 * restore results come back through the observer, which turns them into deliverPurchaseResponse
 * calls. requestEntitlements first tells native code to clear its entitlements, then asks for
 * owned purchases to be replayed through that same path; onStart and onStop register and
 * unregister the observer, and onDestroy unbinds the service.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CDGooglePurchaseGlue {

    private static final String TAG = "DorraLio";

    private Activity activity;
    private GooglePurchaseObserver mGooglePurchaseObserver = null;
    private Handler mHandler = null;
    private BillingService mBillingService = null;
    /**
     * Starts false and is set only by onBillingSupported(true); nothing in this class resets it.
     */
    private boolean bCanMakePurchase = false;
    private boolean bIsInSandbox = false;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "CDGooglePurchaseGlue.onCreate()");
        this.activity = activity;
    }

    public void initGlue() {
        Log.i(TAG, "CDGooglePurchaseGlue.initGlue()");

        final Activity finalActivity = activity;
        activity.runOnUiThread(new Runnable() {

            public void run() {
                // Created inside the UI-thread runnable, so the Handler is tied to the main
                // thread's looper.
                mHandler = new Handler();
                mGooglePurchaseObserver = new GooglePurchaseObserver(mHandler);
                mBillingService = new BillingService();
                mBillingService.setContext(finalActivity);

                ResponseHandler.register(mGooglePurchaseObserver);
                // A false result is only logged; bCanMakePurchase changes only when
                // onBillingSupported reports support.
                if (!mBillingService.checkBillingSupported()) {
                    Log.e(TAG, "CDGooglePurchaseGlue.initGlue(): Can't connect to Google Play server!!");                    
                } else {
                    Log.i(TAG, "CDGooglePurchaseGlue.initGlue(): Connected to Google Play server!!");
                }
            }

        });
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "CDGooglePurchaseGlue.onStart()");
        // Stays null until initGlue's runnable has run, so an onStart before that registers
        // nothing.
        if (mGooglePurchaseObserver != null)
        {
            ResponseHandler.register(mGooglePurchaseObserver);
        }
    }

    public void onResume() {
    }

    public void onStop() {
        if (mGooglePurchaseObserver != null) {
            ResponseHandler.unregister(mGooglePurchaseObserver);
        }
    }

    public void onDestroy() {
        if (mBillingService != null)
            mBillingService.unbind();
    }

    /**
     * mBillingService must already exist, set by initGlue. A refused request is only logged;
     * idString is returned either way, and the purchase outcome arrives later through the
     * observer.
     */
    public String startTransaction(String skuString, String idString) {
        Log.i(TAG, "CDGooglePurchaseGlue.startTransaction(" + skuString + ", " + idString + ")");

        if (!mBillingService.requestPurchase(skuString, idString)) {
            Log.e(TAG, "CDGooglePurchaseGlue.startTransaction() PURCHASE ERROR!");
        }

        return idString;
    }

    public boolean canMakePurchase() {
        return bCanMakePurchase;
    }

    public boolean isInSandbox() {
        return bIsInSandbox;
    }

    public void requestEntitlements() {
        if (mBillingService != null) {
            // Clear is sent before restoreTransactions, so native code drops old entitlements
            // before the replayed purchases arrive as successful responses.
            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS, true);
            mBillingService.restoreTransactions();
        }
    }
    
    private class GooglePurchaseObserver extends PurchaseObserver {

        /**
         * Nonce of the last successful restore request; comparing against it only selects which
         * log message is written.
         */
        long mNonceForRestoreTransactions = 0;

        public GooglePurchaseObserver(Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                bCanMakePurchase = true;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                String orderId, long purchaseTime, String developerPayload, long nonce) {

            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                // If building the JSON throws, this empty string is still sent with success true.
                String purchaseJSONReceipt = "";

                // For orderId "A1" and itemId "gems", the receipt object holds purchaseToken "A1"
                // and sku "gems".
                JSONObject jsonReceipt = new JSONObject();
                try {
                    jsonReceipt.put("purchaseToken", orderId);
                    jsonReceipt.put("sku", itemId);
                    purchaseJSONReceipt = jsonReceipt.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mNonceForRestoreTransactions == nonce) {
                    Log.d(TAG, "onPurchaseStateChange() previously successful purchase");
                } else {
                    Log.d(TAG, "onPurchaseStateChange() successful purchase");
                }
                CDAndroidNativeCalls.deliverPurchaseResponse(true, developerPayload, itemId, purchaseJSONReceipt);
            } else if (purchaseState == Consts.PurchaseState.REFUNDED) {
                Log.d(TAG, "onPurchaseStateChange() refunded purchase, not sending to game!");
            } else {
                Log.d(TAG, "onPurchaseStateChange() failed purchase");
                CDAndroidNativeCalls.deliverPurchaseResponse(false, developerPayload, itemId, "");
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, "onRequestPurchaseResponse() request.mProductId: " + request.mProductId + ": " + responseCode);
            // RESULT_OK means only that the request was accepted. Success is reported later by
            // onPurchaseStateChange, so nothing is delivered here.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "onRequestPurchaseResponse() purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.d(TAG, "onRequestPurchaseResponse() user canceled purchase");
                CDAndroidNativeCalls.deliverPurchaseResponse(false, request.mDeveloperPayload, request.mProductId, "");
            } else {
                Log.e(TAG, "onRequestPurchaseResponse() purchase failed: responseCode = " + responseCode);
                CDAndroidNativeCalls.deliverPurchaseResponse(false, request.mDeveloperPayload, request.mProductId, "");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Only a successful restore records its nonce.
                mNonceForRestoreTransactions = request.getNonceUsed();
            } else {
                Log.e(TAG, "onRestoreTransactionsResponse(): RestoreTransactions error: " + responseCode);
            }
        }
    }

    private enum Managed {
        MANAGED, UNMANAGED
    }
}
