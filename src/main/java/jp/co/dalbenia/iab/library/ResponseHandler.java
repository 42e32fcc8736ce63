/*
 * Passes the billing service's answers on to the one registered PurchaseObserver and writes each
 * verified order to IABDB. Every observer access is synchronized on the class, so register and
 * unregister can run on another thread while callbacks run. When no observer is registered,
 * answers are dropped, but verified orders are still written to the database.
 */
package jp.co.dalbenia.iab.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the billing service's answers to the registered PurchaseObserver and records each
 * verified purchase in IABDB.
 */
public class ResponseHandler {
    /**
     * One observer at a time; register replaces the previous one.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Clears only if the same observer is passed, so an old observer unregistering late does
        // not remove a newer one.
        if (sPurchaseObserver == observer) sPurchaseObserver = null;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
        if (sPurchaseObserver != null) sPurchaseObserver.onBillingSupported(supported, type);
    }

    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    static void purchaseResponse(Context context, Security.VerifiedPurchase purchase,
            String signedData, String signature) {
        // The database write happens before the observer is told and outside the class lock, so
        // disk work does not block the other callbacks.
        IABDB db = new IABDB(context);
        db.insertOrder(purchase.orderId, purchase.productId, purchase.purchaseState,
                purchase.purchaseTime, purchase.developerPayload);
        db.close();
        synchronized (ResponseHandler.class) {
            if (sPurchaseObserver != null) {
                sPurchaseObserver.postPurchaseStateChange(purchase.purchaseState, purchase.productId, 1,
                        purchase.purchaseTime, purchase.developerPayload, signedData, signature);
            }
        }
    }

    /**
     * Overloads for the two request types that wait for a response-code broadcast; BillingService
     * calls them from responseCodeReceived.
     */
    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }
}
