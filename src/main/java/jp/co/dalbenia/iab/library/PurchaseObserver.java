package jp.co.dalbenia.iab.library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A class that receives billing callbacks.
 * It should be registered with the {@link ResponseHandler} class via the {@link ResponseHandler#register} method.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    /**
     * Types must match Activity.startIntentSender(IntentSender, Intent, int, int, int) exactly.
     * Any mismatch makes getMethod throw NoSuchMethodException, and purchases then take the
     * PendingIntent path.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    private final Activity mActivity;
    private final Handler mHandler;

    /** The compatibility version of the Activity.startIntentSender() method. */
    private Method mStartIntentSender;
    /**
     * Shared by every call to startBuyPageActivity. Each call overwrites all five slots before
     * invoking.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    /**
     * Constructor used by derived classes; sets up the handler used for
     * posting messages.
     * @param activity the application activity
     * @param handler the Handler used to post messages.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        // Runs after mActivity is assigned because the lookup calls mActivity.getClass(). A null
        // activity throws NullPointerException here.
        initCompatibilityLayer();
    }

    /**
     * This is the callback that is invoked when a purchase state changes.
     * @param purchaseState the new purchase state (Purchased, Canceled, Refunded)
     * @param productId a string identifying a product for sale
     * @param quantity the quantity
     * @param purchaseTime the time the product was purchased
     * @param developerPayload the developer provided "payload" associated with the order
     * @param signedData the signed data
     * @param signature the signature of the signed data
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
            String productId, int quantity, long purchaseTime, String developerPayload,
            String signedData, String signature);

    /**
     * This is called when a response for a {@link BillingService#restoreTransactions()}
     * request is received.
     * @param request the restore transactions request
     * @param responseCode the result from the restore transactions request
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * This is called when a response to a purchase request is received.
     * @param request which request the response belongs to
     * @param responseCode the response code
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    /**
     * This is called with the result of a billing support check.
     * @param supported true if the requested level is supported
     * @param type a String indicating whether the request was for in-app item purchases
     *   or subscriptions.
     */
    public abstract void onBillingSupported(boolean supported, String type);

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
            final int quantity, final long purchaseTime, final String developerPayload, final String signedData,
            final String signature) {
        // With a handler, the callback runs later on the handler's thread. Without one, it runs
        // immediately on the caller's thread.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload, signedData, signature);
                }
            });
        } else {
            onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload, signedData, signature);
        }
    }

    /**
     * Looks up Activity.startIntentSender() by reflection; leaves it null when unavailable.
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod finds public inherited methods, so the lookup works on any Activity
            // subclass.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * This starts an IntentSender which is used for purchase requests.
     * @param intentSender the sender to start
     * @param intent the Intent associated with the request
     */
    void startBuyPageActivity(PendingIntent intentSender, Intent intent) {
        // Null when the lookup failed. The PendingIntent is then sent directly instead.
        if (mStartIntentSender != null) {
            // Launch through Activity.startIntentSender().
            try {
                mStartIntentSenderArgs[0] = intentSender.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Zero flagsMask, flagsValues and extraFlags leave the intent's flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // Any failure, including one wrapped in InvocationTargetException, is only logged.
                // The buy page does not appear and no callback reports it.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Otherwise send the PendingIntent directly.
            try {
                // Request code 0. A cancelled PendingIntent is only logged.
                intentSender.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }
}
