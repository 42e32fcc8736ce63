/*
 * Receives GCM events in the background and passes them to NotificationServicesPlugin, which
 * forwards them to Unity when an instance is set. For each message, unless notifications are
 * disabled in preferences, onMessage posts a status-bar notification that opens
 * UnityPlayerProxyActivity. It then starts BannerActivity or DialogActivity according to the
 * stored pattern, passing the text, button captions and keyguard flag as extras. Notification IDs
 * come from rotationNotifyHistory, so at most that many of these entries are shown at once.
 */
package jp.co.melvinor.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.dalbenia.player.UnityPlayerProxyActivity;

/**
 * 通知メッセージ受信サービス
 */
public class UnityPluginGCMIntentService extends GCMBaseIntentService {
	
	//---------------------------------------------------------------------
	// 非公開定義
	//---------------------------------------------------------------------
	
    /// LOG_TAG
    private static final String TAG = "UnityPluginGCMIntentService";	
	
	//---------------------------------------------------------------------
	// 登録処理
	//---------------------------------------------------------------------
	
	/**
	 * デバイス登録されたことを通知.
	 * @param context Contextオブジェクト
	 * @param registrationId Push通知用デバイスID
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		NotificationServicesPlugin.onRegistered(context, registrationId);
	}
	
	/**
	 * デバイス登録解除されたことを通知.
	 * @param context Contextオブジェクト
	 * @param registrationId Push通知用デバイスID
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		NotificationServicesPlugin.onUnregistered(context, registrationId);
	}
	
	/**
	 * デバイス登録エラー通知.
	 * @param context Contextオブジェクト
	 * @param errorId エラー文字列
	 */
	@Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        NotificationServicesPlugin.onError(context, errorId);
    }
	
	/**
	 * デバイス登録時リカバリー通知.
	 * @param context Contextオブジェクト
	 * @param errorId エラー文字列
	 */
	@Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        NotificationServicesPlugin.onRecoverableError(context, errorId);
        // Returns the base class's answer, which tells the GCM library whether to retry.
        return super.onRecoverableError(context, errorId);
    }
	
	//---------------------------------------------------------------------
	// 通知メッセージ受信処理
	//---------------------------------------------------------------------
	
	/**
	 * 通知メッセージを受信
	 * @param context Contextオブジェクト
	 * @param intent Intentオブジェクト
	 */
	@Override
    protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		
    	// 設定チェック
		if(!NotificationServicesPlugin.getNotifyDisable(context))
		{
			// ###############################################################
			// 通知済に登録
			// ###############################################################		
			Resources rsrc = context.getResources(); 
    		// The payload's "message" key holds the text shown in the notification, in the popup
    		// and in the Unity callback.
    		String message	= intent.getStringExtra("message");
			// Uses the app_icon drawable looked up by name, the message as ticker text and the
			// current time as the timestamp.
			Notification notification = new Notification(
					rsrc.getIdentifier("app_icon", "drawable", context.getPackageName()),
					message,
					System.currentTimeMillis() );
			// Auto-cancel removes the entry once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// クラスの指定
			Intent notificationIntent  = new Intent( context, UnityPlayerProxyActivity.class );
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent to UnityPlayerProxyActivity.
			PendingIntent intentBack = PendingIntent.getActivity(this, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The title is the application label from getApplicationName and the body is the
			// message.
			notification.setLatestEventInfo(
				getApplicationContext(),
				getApplicationName(),
				message,
				intentBack	);
			
			// 設定によるバイブレーション
			if(!NotificationServicesPlugin.getNotifyDisableVibrate(context))
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			// ライト点滅
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			
			// 設定による通知サウンド
			if(!NotificationServicesPlugin.getNotifyDisableSound(context))
			{
				// Sound is set both as the system default URI and through DEFAULT_SOUND; lights
				// are added unconditionally just above.
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
				// デフォルトサウンド
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			
			// ステータスに登録
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Posting with an ID already in use replaces that entry, which is how the history
			// limit takes effect.
			int notifyID = NotificationServicesPlugin.rotationNotifyHistory( context );
			notificationManager.notify(notifyID, notification);

			// ###############################################################
			// 通知アクティビティの表示
			// ###############################################################		
			// 設定を取得
			NotificationServicesPlugin.NotifyPattern enumPattern = NotificationServicesPlugin.NotifyPattern.values()[ NotificationServicesPlugin.getNotifyPattern(context) ];
			// 通知アクティビティの表示
			Intent intentCls = null;
			// The stored index must be 0, 1 or 2 because it indexes values() directly; None posts
			// the notification but shows no popup.
			switch( enumPattern )
			{
			case None:
				break;
			case Banner:
				intentCls = new Intent( context, BannerActivity.class );
				break;
			case Dialog:
				intentCls = new Intent(context, DialogActivity.class );
				// Dialog時に固有設定
				intentCls.putExtra("PositiveButton", NotificationServicesPlugin.getPositiveButton( context ) );
				// Dialog captions come from preferences and default to No and Yes.
				intentCls.putExtra("NegativeButton", NotificationServicesPlugin.getNegativeButton( context ) );
				break;
			}
			if(intentCls!=null)
			{
				// NEW_TASK is needed because a service Context has no task of its own; CLEAR_TOP
				// closes any activities above an existing instance of the popup.
				intentCls.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				// 共通設定
				intentCls.putExtra("message", message);
				// The value is inverted: a KeyLockDisable setting of false, the default, asks the
				// popup to dismiss the lock screen.
				intentCls.putExtra("KeyguardLock", !NotificationServicesPlugin.getKeyLockDisable(context) );
				context.startActivity(intentCls);
			}	
			
			// コールバック
			NotificationServicesPlugin.onMessage( message );
		}
	 }
	
	/**
	 * 削除メッセージ通知受信時の仮想関数.
	 * @param context Contextオブジェクト
	 * @param total バッファからキャンセルされたメッセージ数 
	 */
	@Override
    protected void onDeletedMessages(Context context, int total) {
        // Only logged; the count of dropped messages is not forwarded to Unity.
        Log.i(TAG, "Received deleted messages notification");
    }
	
	//---------------------------------------------------------------------
	// 非公開関数
	//---------------------------------------------------------------------
	
	/**
	 * アプリケーション名の取得.
	 * @return アプリケーション名
	 */
	final String getApplicationName()
	{
		PackageManager pm = getApplicationContext().getPackageManager(); 
		ApplicationInfo ai;
		try { 
			ai = pm.getApplicationInfo(getPackageName(), 0); 
		} catch (final PackageManager.NameNotFoundException e) { 
			ai = null; 
			
		} 
		// Falls back to "(unknown)" when the package lookup fails.
		return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	}
}
