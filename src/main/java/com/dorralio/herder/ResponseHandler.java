/*
 * Routes billing-service reports to at most one registered PurchaseObserver and posts each
 * callback to that observer's Handler, so the observer's code runs on the Handler's thread and not
 * on the reporting one. The observer sits in a static field that only synchronized methods touch:
 * register replaces any earlier observer, and unregister clears the field only when given the same
 * instance. Each report method reads the field once and captures that observer in its Runnable.
 */
package com.dorralio.herder;

/**
 * How the billing service reports back. Each report runs on the registered observer's Handler; a
 * report made while no observer is registered is dropped.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver = null;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // The identity check keeps a late unregister from an old observer from removing a newer
        // one that was registered after it.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    private static synchronized PurchaseObserver observer() {
        return sPurchaseObserver;
    }

    public static void checkBillingSupportedResponse(final boolean supported) {
        // The observer is read once into a local, so the null check and the posted call use the
        // same instance even if unregister runs in between.
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    public static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }

    public static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, final String developerPayload, final long nonce) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(new Runnable() {
                public void run() {
                    observer.onPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, developerPayload, nonce);
                }
            });
        }
    }
}
