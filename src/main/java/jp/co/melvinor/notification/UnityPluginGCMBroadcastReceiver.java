/*
 * Extends the GCM library's broadcast receiver only to name the service that handles incoming GCM
 * intents, UnityPluginGCMIntentService.
 */
package jp.co.melvinor.notification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * IntentServiceのクラス名セットをするため、GCMBroadcastReceiverを継承
 */
public class UnityPluginGCMBroadcastReceiver extends GCMBroadcastReceiver {

	//---------------------------------------------------------------------
	// 非公開定義
	//---------------------------------------------------------------------
	
	/// 応答先IntentServiceクラス名
	private static final String PACKAGE_GCM_INTENT_SERVICE	= "jp.co.melvinor.notification.UnityPluginGCMIntentService";
    /// LOG_TAG
    private static final String TAG = "UnityPluginGCMBroadcastReceiver";	
	/**
     * IntentService名セット時にCallされる仮想関数.
     * @param context コンテキスト
     * @return IntentServiceのクラス名
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	Log.i(TAG, "getGCMIntentServiceClassName");
        // This is a fully qualified class name stored as a string, so moving or renaming the
        // service class requires updating it.
        return PACKAGE_GCM_INTENT_SERVICE;
    }

}
