/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It answers through
 * ResponseHandler as the service would, but unpaid: a purchase is reported CANCELED unless a test
 * itself calls answerPurchases for that product.
 */
package com.dorralio.herder;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class BillingService {
    private static final Map<String, Consts.PurchaseState> answers = new ConcurrentHashMap<String, Consts.PurchaseState>();
    private static final Random random = new Random();

    private final Map<String, RequestPurchase> owned = new LinkedHashMap<String, RequestPurchase>();
    private boolean bound = true;
    private int orders = 0;

    /** For tests only: how the service answers later purchases of productId. */
    public static void answerPurchases(String productId, Consts.PurchaseState state) {
        answers.put(productId, state);
    }

    /**
     * Ignores the context, while the billing sample's service attaches it as its base context.
     */
    public void setContext(Context context) {
    }

    public synchronized boolean checkBillingSupported() {
        if (bound) {
            ResponseHandler.checkBillingSupportedResponse(true);
        }
        return true;
    }

    public synchronized boolean requestPurchase(String productId, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId, developerPayload);
        if (!bound) {
            return true;
        }
        if (productId == null || productId.isEmpty()) {
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_DEVELOPER_ERROR);
            return true;
        }
        ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
        Consts.PurchaseState state = answers.getOrDefault(productId, Consts.PurchaseState.CANCELED);
        String orderId = "order-" + (++orders);
        if (state == Consts.PurchaseState.PURCHASED) {
            request.orderId = orderId;
            owned.put(productId, request);
        } else {
            owned.remove(productId);
        }
        ResponseHandler.purchaseResponse(state, productId, orderId, System.currentTimeMillis(), developerPayload, 0);
        return true;
    }

    /** Reports RESULT_OK with a fresh nonce, then each product owned, as PURCHASED with that nonce. */
    public synchronized boolean restoreTransactions() {
        if (!bound) {
            return true;
        }
        long nonce = random.nextLong();
        while (nonce == 0) {
            nonce = random.nextLong();
        }
        RestoreTransactions request = new RestoreTransactions(nonce);
        ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
        for (RequestPurchase purchase : owned.values()) {
            ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, purchase.mProductId, purchase.orderId,
                    System.currentTimeMillis(), purchase.mDeveloperPayload, request.getNonceUsed());
        }
        return true;
    }

    public synchronized void unbind() {
        bound = false;
    }

    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;
        String orderId;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    public static class RestoreTransactions {
        private final long nonce;

        RestoreTransactions(long nonce) {
            this.nonce = nonce;
        }

        public long getNonceUsed() {
            return nonce;
        }
    }
}
