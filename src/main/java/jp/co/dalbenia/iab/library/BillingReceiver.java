/*
 * Turns the market's billing broadcasts into commands for BillingService. A notify broadcast
 * becomes a purchase-information command that carries only the notification id. State-change and
 * response-code broadcasts keep their action and all their extras, and any other action is dropped
 * without starting the service.
 */
package jp.co.dalbenia.iab.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's notifications and hands them to BillingService as commands.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent command = new Intent(context, BillingService.class);
        if (Consts.ACTION_NOTIFY.equals(action)) {
            command.setAction(Consts.ACTION_GET_PURCHASE_INFORMATION);
            command.putExtra(Consts.NOTIFICATION_ID, intent.getStringExtra(Consts.NOTIFICATION_ID));
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)
                || Consts.ACTION_RESPONSE_CODE.equals(action)) {
            command.setAction(action);
            // Copies every extra, so the service reads the signed data, signature, request id and
            // response code under the market's own keys.
            command.putExtras(intent);
        } else {
            return;
        }
        context.startService(command);
    }
}
