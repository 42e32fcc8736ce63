/*
 * Stand-in for the store's in-app billing service, version 3 (the store is not part of this
 * project). It answers unpaid: it owns nothing for the app and its buy page ends every purchase
 * unpaid. Only a test's own call to answerPaid(true) makes the buy page answer paid; what it then
 * signs is signed with the stand-in's own key, so the app's purchase check refuses it.
 */
package servers;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStore extends Service {
    private static boolean paid = false;
    private static final ArrayList<String> ownedData = new ArrayList<>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<>();

    /** For tests only: whether the buy page answers paid. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku).toString());
                }
            } catch (JSONException e) {
                return answer(6);
            }
            Bundle answer = answer(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Intent page = new Intent(InAppBillingStore.this, BuyPage.class)
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("payload", payload);
            Bundle answer = answer(0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStore.this, 0, page,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle answer = answer(0);
            synchronized (ownedData) {
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
            }
            return answer;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (ownedData) {
                for (int i = 0; i < ownedData.size(); i++) {
                    if (ownedData.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                        ownedData.remove(i);
                        ownedSignatures.remove(i);
                        return 0;
                    }
                }
            }
            return 8;
        }
    };

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    /** Signs as a store does (SHA1withRSA, base64), with a key of the stand-in's own. */
    static String signWithOwnKey(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The store's buy page: ends unpaid, or, when a test asked for it, paid and signed by the stand-in. */
    public static class BuyPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            if (!paid) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            } else {
                try {
                    String data = new JSONObject().put("packageName", in.getStringExtra("packageName"))
                            .put("productId", in.getStringExtra("sku"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("developerPayload", in.getStringExtra("payload"))
                            .put("purchaseToken", Long.toHexString(System.nanoTime())).toString();
                    String signature = signWithOwnKey(data);
                    synchronized (ownedData) {
                        ownedData.add(data);
                        ownedSignatures.add(signature);
                    }
                    setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                            .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
                } catch (Exception e) {
                    setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
                }
            }
            finish();
        }
    }
}
