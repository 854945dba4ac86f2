package com.dorralio.herder;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's reports once registered with ResponseHandler. Every callback runs
 * on the Handler given here.
 */
public abstract class PurchaseObserver {
    final Handler mHandler;

    /**
     * The activity is the one the purchase is made for; reports only need the Handler.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            String orderId, long purchaseTime, String developerPayload, long nonce);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
