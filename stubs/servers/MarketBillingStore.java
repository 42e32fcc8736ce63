/*
 * Stand-in for the market's billing service, version 2 (the market is not part of this project).
 * It answers unpaid: the app owns nothing there and its buy page ends every purchase as cancelled
 * by the user. Only a test's own call to answerPaid(true) makes the buy page answer paid; the
 * purchase information it then sends is signed with the stand-in's own key, so the app's check
 * drops it. Its later answers are broadcasts to the app, as the market sends them.
 */
package servers;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingStore extends Service {
    private static boolean paid = false;
    private static long nextRequestId = 1;
    /** Paid orders by notification id, until the app confirms them. */
    private static final Map<String, JSONObject> notified = new HashMap<>();

    /** For tests only: whether the buy page answers paid. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            String method = request.getString("BILLING_REQUEST");
            String app = request.getString("PACKAGE_NAME");
            long requestId = nextRequestId++;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putLong("REQUEST_ID", requestId);
            if ("CHECK_BILLING_SUPPORTED".equals(method)) {
                String type = request.getString("ITEM_TYPE");
                answer.putInt("RESPONSE_CODE", type == null || "inapp".equals(type) ? 0 : 3);
            } else if ("REQUEST_PURCHASE".equals(method)) {
                Intent page = new Intent(MarketBillingStore.this, BuyPage.class).putExtra("app", app)
                        .putExtra("requestId", requestId).putExtra("itemId", request.getString("ITEM_ID"))
                        .putExtra("payload", request.getString("DEVELOPER_PAYLOAD"));
                answer.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(MarketBillingStore.this,
                        (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                sendPurchaseInformation(app, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
                sendResponseCode(MarketBillingStore.this, app, requestId, 0);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    notified.remove(id);
                }
                sendResponseCode(MarketBillingStore.this, app, requestId, 0);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                sendResponseCode(MarketBillingStore.this, app, requestId, 0);
            } else {
                answer.putInt("RESPONSE_CODE", 5);
            }
            return answer;
        }
    };

    private void sendPurchaseInformation(String app, long nonce, String[] notifyIds) {
        try {
            JSONArray orders = new JSONArray();
            for (String id : notifyIds) {
                if (notified.containsKey(id)) orders.put(notified.get(id));
            }
            String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app)
                    .putExtra("inapp_signed_data", data)
                    .putExtra("inapp_signature", InAppBillingStore.signWithOwnKey(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendResponseCode(Context context, String app, long requestId, int responseCode) {
        context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app)
                .putExtra("request_id", requestId).putExtra("response_code", responseCode));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The market's buy page: cancelled unpaid, or, when a test asked for it, paid and notified. */
    public static class BuyPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            String app = in.getStringExtra("app");
            long requestId = in.getLongExtra("requestId", -1);
            if (!paid) {
                sendResponseCode(this, app, requestId, 1);
            } else {
                try {
                    String notificationId = "n" + requestId;
                    notified.put(notificationId, new JSONObject().put("notificationId", notificationId)
                            .put("orderId", "order" + requestId).put("packageName", app)
                            .put("productId", in.getStringExtra("itemId")).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("developerPayload", in.getStringExtra("payload")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                sendResponseCode(this, app, requestId, 0);
                sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app)
                        .putExtra("notification_id", "n" + requestId));
            }
            finish();
        }
    }
}
