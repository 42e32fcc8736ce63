/*
 * Parses one item listing from JSON into four strings: SKU, type, price and description. The price
 * stays as the text found in the JSON and is not parsed as a number.
 */
package jp.co.dalbenia.iab.library2.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them.
 */
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    String mDescription;

    /**
     * Malformed JSON throws JSONException, while any missing field becomes an empty string rather
     * than null.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }

    @Override
    public String toString() { return "SkuDetails:" + mSku + "," + mType + "," + mPrice; }
}
