/*
 * Runs in-app billing version 3 for one app: startSetup binds the store's service and checks
 * in-app support, and every other call needs that setup to have succeeded. launchPurchaseFlow
 * opens the buy page and stores the request code and listener, which handleActivityResult uses to
 * match and report the page's result. Inventory queries and consumes run on new threads and post
 * their results to the main looper. Purchase data is reported only after its signature matches the
 * app's public key. dispose unbinds and clears the setup flag and the pending listener.
 */
package jp.co.dalbenia.iab.library2.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3) for one app.<br/>
 * Every purchase is checked against the app's public key (SHA1withRSA) before it is reported.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Static, so enableDebugLogging on any instance switches logging for all of them.
     */
    private static boolean mDebugLog = false;

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    // Helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Indexed by store code; code 2 has no constant here and reads as "Unknown".
     */
    private static final String[] STORE_DESC = {
        "OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
        "Developer Error", "Error", "Item Already Owned", "Item not owned" };
    /**
     * Indexed by IABHELPER_REMOTE_EXCEPTION minus the code, so -1001 maps to 0 and -1004 to 3.
     */
    private static final String[] HELPER_DESC = {
        "Remote exception during initialization", "Bad response received",
        "Purchase signature verification failed", "Send intent failed" };

    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so async listeners run on the main thread whatever thread started
     * the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * Non-null only while a binding is in place, so dispose knows whether to unbind.
     */
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    /**
     * Meaningful only while mPurchaseListener is non-null.
     */
    private int mRequestCode;
    /**
     * Set when a buy page starts and cleared when its result is handled or on dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding independent of any activity's lifetime.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public static void LogDebug(String tag, String msg) {
        if (mDebugLog) Log.d(tag, msg);
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean IsSetupDone() {
        return mSetupDone;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. A device
     * without the service fails the setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // The only place where setup is marked done; the listener sees success right
                    // after.
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.getMessage()));
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // If the service is missing or binding fails, the listener is called before startSetup
        // returns; otherwise it is called later from onServiceConnected.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not try to unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service; startSetup may run again afterwards.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            // Unbinds only a connection that was bound, since unbinding an unknown one throws.
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // With no listener left, a later handleActivityResult returns false.
        mPurchaseListener = null;
    }

    /**
     * Starts the store's buy page for a result with the given request code.
     * @return whether the page was started
     */
    public boolean launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        // Without setup the listener gets BILLING_UNAVAILABLE and nothing is sent to the store.
        if (!mSetupDone) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup is not done.");
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A non-OK code or a missing buy intent ends the flow here with the store's code.
                if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                    result = new IabResult(response, "Unable to buy item");
                } else {
                    // Stored before the page starts so handleActivityResult can match its result.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return true;
                }
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Each failure reaches the listener at once and also makes the call return false; a null
        // listener only gets the false.
        if (listener != null) listener.onIabPurchaseFinished(result, null);
        return false;
    }

    /**
     * Takes the buy page's result.
     * @return false when the result is not for the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False for another request code or when no flow is pending, so the activity can handle
        // the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so one flow reports at most once.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // No data counts as a cancel; data without a code counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Example: RESULT_OK with code 7 is reported as 7 (item already owned); any other
        // resultCode is reported as USER_CANCELED whatever the code says.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, signature)) {
                // The signature is checked before parsing, so unsigned data is never turned into a
                // Purchase.
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else {
            result = new IabResult(resultCode == Activity.RESULT_OK ? response
                    : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned in-app items and their details on a worker thread; the listener runs on the
     * main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The binder is captured now, so the worker thread keeps the one it started with even if
        // dispose clears the field.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                // The inventory goes to the listener even when the query fails, possibly only
                // partly filled.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(service, inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // Posted to the main looper, so the listener never runs on the worker thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and makes blocking calls to the service; queryInventoryAsync
     * calls it from a worker thread.
     */
    private IabResult queryInventory(IInAppBillingService service, Inventory inv)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory.");
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<String> skus = new ArrayList<String>();
        for (int i = 0; dataList != null && i < dataList.size(); i++) {
            // Data and signatures are paired by index; a purchase that fails verification is
            // logged and left out instead of failing the query.
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                Purchase p = new Purchase(dataList.get(i), signatureList.get(i));
                inv.addPurchase(p);
                skus.add(p.getSku());
            } else {
                Log.w(TAG, "Purchase signature verification failed: " + dataList.get(i));
            }
        }
        // With no verified purchases, no details are requested and the result is OK with an empty
        // inventory.
        if (skus.isEmpty()) return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // Details are asked only for the SKUs just found as owned.
        Bundle details = service.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, query);
        response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying sku details.");
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes an owned item on a worker thread; the listener runs on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Captured for the same reason as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The store identifies the purchase to consume by its token.
                    int response = service.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks the store's signature over the purchase data against the app's public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // Empty data, key or signature fails without trying to decode anything.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from mSignatureBase64 on each check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any exception, such as bad base64 or a bad key, counts as a failed check.
            Log.e(TAG, "Purchase signature check failed.", e);
            return false;
        }
    }

    /**
     * Examples: 7 gives "7:Item Already Owned", -1003 gives "-1003:Purchase signature verification
     * failed", and 42 gives "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < STORE_DESC.length) return code + ":" + STORE_DESC[code];
        // Helper codes count down from -1001, so subtracting the code from it gives an index from
        // 0 upward.
        int helper = IABHELPER_REMOTE_EXCEPTION - code;
        if (helper >= 0 && helper < HELPER_DESC.length) return code + ":" + HELPER_DESC[helper];
        return code + ":Unknown";
    }
}
