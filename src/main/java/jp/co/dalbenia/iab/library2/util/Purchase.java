/*
 * Wraps one purchase record. It keeps the raw JSON and its signature exactly as given, and reads
 * the SKU, purchase time, developer payload and token out of that JSON once, in the constructor.
 */
package jp.co.dalbenia.iab.library2.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its signed JSON and the store's signature over it.
 */
public class Purchase {
    /**
     * Kept as given, so getOriginalJson and toString return the exact text that was passed in, not
     * a re-serialised copy.
     */
    String mOriginalJson;
    String mSignature;
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;
    String mToken;

    /**
     * Malformed JSON throws JSONException. A missing field does not throw: optString yields an
     * empty string and optLong yields zero.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "Purchase:" + mOriginalJson; }
}
