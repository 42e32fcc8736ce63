/*
 * Sends in-app billing version 2 requests to the market through one binder and matches the
 * market's later broadcasts to them. Each request runs at once if the binder is held; otherwise it
 * binds and waits in a queue that onServiceConnected drains in order. A request whose run()
 * returns an id of zero or more is kept by that id until the response-code command arrives and is
 * passed back to it. Signed purchase data goes through Security, the verified orders go to
 * ResponseHandler, and their notification ids are then confirmed. The binder, queue and sent map
 * are static, so every instance of the service shares them.
 */
package jp.co.dalbenia.iab.library;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends requests to the market's billing service (version 2) and takes its later notifications,
 * which BillingReceiver hands on as commands. Requests made before the service is bound wait
 * until it is.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /**
     * Non-null only between a connection and a disconnect, unbind or remote failure;
     * runIfConnected tests it before each request.
     */
    private static IMarketBillingService mService;
    /**
     * Requests waiting for a binding, in the order they were made; only onServiceConnected takes
     * them off.
     */
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by the id the market returned; checkResponseCode removes each entry when its response
     * code arrives.
     */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /** A request to the market; run() sends it and gives its request id. */
    abstract class BillingRequest {
        /**
         * Set by runIfConnected from run(); stays 0 until the request has been sent.
         */
        protected long mRequestId;

        /** Sends the request now, or once the service is bound; false when it can't be bound. */
        public boolean runRequest() {
            // Sends at once when a binder is held; binding and queueing happen only when there is
            // none.
            if (runIfConnected()) return true;
            // bindService returning true only means a connection is on its way, so the request
            // waits in the queue until onServiceConnected runs it.
            if (bindToMarketBillingService()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        /**
         * Returns true once run() completes, whatever id it gave; a negative id such as
         * BILLING_RESPONSE_INVALID_REQUEST_ID (-1) is just not tracked, because no response code
         * will be matched to it.
         */
        public boolean runIfConnected() {
            if (mService == null) return false;
            try {
                mRequestId = run();
                if (mRequestId >= 0) mSentRequests.put(mRequestId, this);
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed");
                onRemoteException(e);
                // Dropping the binder makes the next runRequest bind again instead of calling a
                // dead service, and it stops the drain loop in onServiceConnected.
                mService = null;
            }
            return false;
        }

        /**
         * Lets a request undo what run() set up before the call failed, such as a registered
         * nonce.
         */
        protected void onRemoteException(RemoteException e) {
        }

        /**
         * Builds and sends the request bundle; returns the market's request id, or
         * BILLING_RESPONSE_INVALID_REQUEST_ID when no response-code broadcast is awaited.
         */
        protected abstract long run() throws RemoteException;

        /**
         * Reached from checkResponseCode when a response-code command names this request's id; by
         * default the code is ignored.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Every request carries its method name, API version 2 and this app's package name, which
         * comes from the service's base context.
         */
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        protected Bundle send(Bundle request) throws RemoteException {
            // Uses mService unchecked; run() is only reached through runIfConnected, which has
            // already tested it for null.
            Bundle response = mService.sendBillingRequest(request);
            // An unknown numeric code is logged as RESULT_ERROR by ResponseCode.valueOf.
            Log.i(TAG, request.getString(Consts.BILLING_REQUEST_METHOD) + " received "
                    + Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            return response;
        }
    }

    /**
     * The answer comes back in the call itself and goes straight to ResponseHandler, so run()
     * returns the invalid id and the request is never put in mSentRequests.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mProductType;

        CheckBillingSupported(String type) {
            mProductType = type;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            // With a null type the item-type key is left out of the bundle, and the observer is
            // told the null type.
            if (mProductType != null) request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
            int responseCode = send(request).getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
            ResponseHandler.checkBillingSupportedResponse(
                    responseCode == Consts.ResponseCode.RESULT_OK.ordinal(), mProductType);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /** A purchase request; its answer opens the market's buy page. */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mProductType;
        public final String mDeveloperPayload;

        /**
         * The developer payload may be null; it is then not sent.
         */
        RequestPurchase(String itemId, String itemType, String developerPayload) {
            mProductId = itemId;
            mProductType = itemType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = send(request);
            // The market's answer holds a PendingIntent for its buy page; without one nothing
            // reaches the observer, and the invalid id keeps the request out of mSentRequests.
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (pendingIntent == null) {
                Log.e(TAG, "Error with requestPurchase");
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The observer starts the buy page; the outcome comes later as a response-code
            // broadcast carrying the id returned on the next line.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Asks the market to send again the state of every purchase. */
    public class RestoreTransactions extends BillingRequest {
        /**
         * Registered with Security in run(); the signed data that answers this request must carry
         * it to pass the nonce check.
         */
        long mNonce;

        @Override
        protected long run() throws RemoteException {
            mNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
            return send(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            // The nonce never reached the market, so it is taken out of the known set again.
            Security.removeNonce(mNonce);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Run once for each notify broadcast; its answer arrives as a purchase-state-changed broadcast
     * whose signed data must carry this request's nonce.
     */
    class GetPurchaseInformation extends BillingRequest {
        long mNonce;
        final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            mNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return send(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            Security.removeNonce(mNonce);
        }
    }

    /**
     * Sent by purchaseStateChanged with the notification ids of orders that were verified and
     * handed to ResponseHandler.
     */
    class ConfirmNotifications extends BillingRequest {
        final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return send(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /** Lets an instance made by the app (not started by the system) use the app's context. */
    public void setContext(Context context) {
        // getPackageName and bindService go through the base context, so an instance the app
        // builds itself needs this before any request.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so no client can bind to this service; commands come through
        // onStartCommand and calls come through the public methods.
        return null;
    }

    /** Commands from BillingReceiver. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and goes straight to
        // stopSelf.
        String action = intent == null ? null : intent.getAction();
        if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            // Each notify broadcast is fetched alone, as a one-element id array.
            new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // A missing request id reads as -1, which is never a key in mSentRequests because only
            // ids of zero or more are stored; a missing response code counts as RESULT_ERROR.
            checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
                    Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                            Consts.ResponseCode.RESULT_ERROR.ordinal())));
        }
        // Stops only if no later start has arrived; the static binder, queue and sent map outlive
        // this instance.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean bindToMarketBillingService() {
        // Limited to the market package; if that package has no matching service, nothing is bound
        // and false comes back.
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        try {
            return !getPackageManager().queryIntentServices(intent, 0).isEmpty()
                    && bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A SecurityException from binding counts as an unavailable service.
            Log.e(TAG, "Security exception: " + e);
            return false;
        }
    }

    /**
     * Each public call makes a new request object; false means it could neither run nor be queued.
     */
    public boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /** Verified orders go to ResponseHandler, then their notifications are confirmed. */
    private void purchaseStateChanged(String signedData, String signature) {
        // Null means the signature, nonce or JSON check failed; nothing is then recorded or
        // confirmed.
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        if (purchases == null) return;
        ArrayList<String> notifyList = new ArrayList<String>();
        for (Security.VerifiedPurchase purchase : purchases) {
            // Orders without a notification id are still reported but are not confirmed.
            if (purchase.notificationId != null) notifyList.add(purchase.notificationId);
            ResponseHandler.purchaseResponse(this, purchase, signedData, signature);
        }
        if (!notifyList.isEmpty()) {
            new ConfirmNotifications(notifyList.toArray(new String[notifyList.size()])).runRequest();
        }
    }

    /**
     * remove, not get, so a request hears at most one response code; ids with no entry are
     * ignored.
     */
    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) request.responseCodeReceived(responseCode);
    }

    /**
     * Drains the queue front to back; peek then remove leaves a request that failed at the head,
     * and since its failure cleared mService, the loop stops until the next connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        while (mService != null && (request = mPendingRequests.peek()) != null) {
            if (!request.runIfConnected()) break;
            mPendingRequests.remove();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Queued requests stay in the queue and are sent on the next connection.
        mService = null;
    }

    /**
     * Unbinding also drops every queued request; entries in mSentRequests stay, so response codes
     * that arrive later still reach them.
     */
    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this connection isn't bound; that
            // case is ignored.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
        mService = null;
        mPendingRequests.clear();
    }
}
