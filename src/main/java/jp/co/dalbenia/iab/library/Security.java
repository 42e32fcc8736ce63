/*
 * Verifies the market's signed purchase data with SHA1withRSA against the app's public key, then
 * checks the nonce the data carries against those issued for outgoing requests. A nonce is
 * accepted only once, because taking it removes it. Orders in the data that name another package
 * are skipped. Setup must supply the package name and key before any purchase is verified.
 */
package jp.co.dalbenia.iab.library;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the market's signed purchase data against the app's public key (SHA1withRSA) and the
 * nonce of the request; data that fails is dropped.
 */
public class Security {
    private static final String TAG = "Security";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Nonces issued for requests and not yet used by an answer; all access goes through
     * synchronized methods.
     */
    private static final HashSet<Long> sKnownNonces = new HashSet<Long>();
    private static String sPackageName = "";
    private static String sPublicKey = "";

    /** A purchase that passed the check. */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
    }

    /**
     * @param packageName the app's package, which each order must name
     * @param publicKey the app's public key, base64
     */
    public static void Setup(String packageName, String publicKey) {
        // Both values are read on every verification.
        sPackageName = packageName;
        sPublicKey = publicKey;
    }

    public static synchronized long generateNonce() {
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static synchronized void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    /**
     * The check and the removal are one synchronized step, so two answers cannot both use the same
     * nonce.
     */
    private static synchronized boolean takeNonce(long nonce) {
        return sKnownNonces.remove(nonce);
    }

    /**
     * @return the orders of the signed data, or null when the signature or the nonce fails
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        // The signature is checked before the JSON is parsed, so unsigned data never uses up a
        // nonce.
        if (signedData == null || TextUtils.isEmpty(signature) || !verify(signedData, signature)) {
            Log.w(TAG, "signature does not match data.");
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            JSONObject json = new JSONObject(signedData);
            // A missing nonce reads as 0; this also uses the nonce up, even if the orders below
            // fail to parse.
            if (!takeNonce(json.optLong("nonce"))) {
                Log.w(TAG, "Nonce not found: " + json.optLong("nonce"));
                return null;
            }
            JSONArray orders = json.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Orders for another package are skipped without rejecting the rest of the batch.
                if (!sPackageName.equals(order.getString("packageName"))) {
                    continue;
                }
                VerifiedPurchase p = new VerifiedPurchase();
                p.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                p.productId = order.getString("productId");
                // orderId defaults to an empty string, which becomes the IABDB row key.
                p.orderId = order.optString("orderId", "");
                p.purchaseTime = order.getLong("purchaseTime");
                // Notification id and payload are null when absent; BillingService confirms only
                // the orders that have a notification id.
                p.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                p.developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
                purchases.add(p);
            }
        } catch (JSONException e) {
            // A malformed order rejects the whole batch.
            Log.e(TAG, "JSON exception: ", e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature) {
        try {
            // The key is decoded from sPublicKey on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(sPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, including a bad key or bad base64, counts as not verified.
            Log.e(TAG, "Signature check failed.", e);
            return false;
        }
    }
}
