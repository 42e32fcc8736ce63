/*
 * Replacement for the push client library's GCMRegistrar (no registry serves that library):
 * the called members only, written from this project's callers. Registration requests go to the
 * push service as intents; the registration id and the server flag are kept in the app's
 * preferences. The push service's answers arrive through GCMBroadcastReceiver.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
    static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /** Sender ids of the last registration request, sent again when the service asks for a retry. */
    private static String[] sRetrySenderIds;

    private GCMRegistrar() {
    }

    /** Refuses a device that lacks the push service's package. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
        }
    }

    /** Refuses an app whose manifest has no receiver for the push intents in its own category. */
    public static void checkManifest(Context context) {
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            Intent intent = new Intent(action).addCategory(context.getPackageName()).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        sRetrySenderIds = senderIds;
        Intent intent = pushServiceIntent(context, ACTION_REGISTER);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(pushServiceIntent(context, ACTION_UNREGISTER));
    }

    /** Sends the last registration request again; false when there is none. */
    static boolean retryRegistration(Context context) {
        if (sRetrySenderIds == null) return false;
        register(context, sRetrySenderIds);
        return true;
    }

    public static void onDestroy(Context context) {
        sRetrySenderIds = null;
    }

    /** The registration id, or "" while the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    private static Intent pushServiceIntent(Context context, String action) {
        Intent intent = new Intent(action).setPackage(PUSH_SERVICE_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
