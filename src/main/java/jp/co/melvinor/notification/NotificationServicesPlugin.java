/*
 * Bridges Unity and Google Cloud Messaging. Unity creates an instance, calls Init with a sender ID
 * and a GameObject name, then calls register or unregister, while static accessors keep
 * notification settings in the default SharedPreferences. Init stores the instance in the static
 * instance_, and the static onRegistered, onUnregistered, onError, onRecoverableError and
 * onMessage callbacks, which UnityPluginGCMIntentService invokes, forward to Unity only while
 * instance_ is set. The service reads settings with its own Context, while the no-argument
 * overloads and the setters use UnityPlayer.currentActivity. Destroy clears the instance, so later
 * GCM events are dropped.
 */
package jp.co.melvinor.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

/**
 * 通知メッセージ受信プラグイン
 */
public class NotificationServicesPlugin {

	//---------------------------------------------------------------------
	// 公開定義
	//---------------------------------------------------------------------
	
	/**
	 * 通知表示パターン.
	 */
	public enum NotifyPattern {
		// 表示なし
		None,
		// バナー表示
		Banner,
		// ダイアログ表示
		Dialog,
	}

	//---------------------------------------------------------------------
	// 非公開定義/フィールド
	//---------------------------------------------------------------------
	
	/// 通知パターン設定のSharedPreferencesキー
	private static final String PrefNotifyPattern 				= "NotifyPattern";
	/// 通知無効化設定のSharedPreferencesキー
	private static final String PrefNotifyDisable				= "NotifyDisable";
	/// 履歴設定のSharedPreferencesキー
	private static final String PrefNotifyHistory				= "NotifyHistory";
	/// バイブレーション設定のSharedPreferencesキー
	private static final String PrefNotifyDisableVibrate		= "NotifyDisableVibrate";
	/// サウンド設定のSharedPreferencesキー
	private static final String PrefNotifyDisableSound			= "NotifyDisableSound";
	/// キーロック解除設定のSharedPreferencesキー
	private static final String PrefKeyLockDisable	 			= "NotifyKeyLockDisable";
	// Button設定のSharedPreferencesキー
	private static final String PrefNegativeButton 				= "NotifyNegativeButton";
	/// Button設定のSharedPreferencesキー
	private static final String PrefPositiveButton 				= "NotifyPositiveButton";
	/// LOG_TAG
	private static final String TAG								= "NotificationServicesPlugin";
	/// 登録時に必要なID
	String	SENDER_ID											= null;
	/// インターフェース
	NotificationServicesPluginInterface pluginInterface_;
	/// 履歴数ローテーション値
	static int Number_											= 0;
	/// インスタンス
	static NotificationServicesPlugin instance_					= null;
	
	//---------------------------------------------------------------------
	// アプリケーション開始／終了
	//---------------------------------------------------------------------
	
	/**
	 * コンストラクタ.
	 */
	public NotificationServicesPlugin() {
		
	    // 現在のアクティビティを取得
		Activity act = UnityPlayer.currentActivity;
		
	    // プラットフォームの種別を確認
	    GCMRegistrar.checkDevice(act);
	    // マニフェストの定義を確認
	    GCMRegistrar.checkManifest(act);
	}
	
	/**
	 * 初期化.
	 * @param senderId 送信者ID
	 * @param objectName メッセージ直通セットする際に通知されるオブジェクト名
	 */
	public void Init( String senderId, String objectName ) {	
		// Init must run before register, because register reads SENDER_ID and the callbacks need
		// pluginInterface_.
		Log.i(TAG, "Init " + senderId + "  " + objectName);
		
		SENDER_ID = senderId;
		// インターフェースの作成
		pluginInterface_ = new NotificationServicesPluginInterface( objectName );
	    // Publishing this instance lets the static GCM callbacks reach pluginInterface_; until
	    // this line they are silently ignored.
	    instance_ = this;
	}
	
	/**
	 * 終了.
	 */
	void End() {
		Activity act = UnityPlayer.currentActivity;
		SENDER_ID = null;
		pluginInterface_ = null;
		GCMRegistrar.onDestroy(act);
	}
	
	/**
	 * 破棄.
	 */
	public void Destroy() {
		// End runs only once, because the first call clears instance_ and a second Destroy then
		// does nothing.
		if(instance_!=null) {
			End();
			instance_ = null;
		}
	}
	
	//---------------------------------------------------------------------
	// プッシュ通知の登録
	//---------------------------------------------------------------------
	
	/**
	 * プッシュ通知デバイス設定.
	 * GCMBaseIntentServiceを継承
     * onRegisteredを呼び出す
	 */
	public void register() {
		Activity act = UnityPlayer.currentActivity;
		// An empty string means the device holds no registration ID yet.
		final String regId = GCMRegistrar.getRegistrationId(act);
		if (regId.equals("")) {

			// プッシュ通知デバイス登録
			Log.i(TAG, "register  SENDER_ID =" + SENDER_ID );
    		// Registration is asynchronous: the ID arrives later through
    		// UnityPluginGCMIntentService.onRegistered, which forwards it to Unity.
    		GCMRegistrar.register(act, SENDER_ID);
        }
		else
		{
			// The server flag is only logged; the stored ID is forwarded to Unity through
			// onRegistered at once in both cases, without contacting GCM.
			if (GCMRegistrar.isRegisteredOnServer(act)) {
			 	Log.i(TAG, "register.isRegisteredOnServer = true "+ " regId =" + regId); 
			}
			else {
			 	Log.i(TAG, "register.isRegisteredOnServer = false "+ " regId =" + regId);
			}
			// デバイス通知登録関数を呼出す
			onRegistered(act, regId);
		}
	}
	
	/**
	 * プッシュ通知デバイス状態設定.
	 * @param isRegister trueは正常登録の状態、falseは登録未処理の状態
	 */
	public void setRegisteredOnServer(boolean isRegister) {
		Activity act = UnityPlayer.currentActivity;
		// Sets the flag that GCMRegistrar.isRegisteredOnServer reports, which register above only
		// logs.
		GCMRegistrar.setRegisteredOnServer(act, isRegister);
	}
	
	/**
	 * プッシュ通知デバイス解除.
	 * GCMBaseIntentServiceを継承
     * onUnregisteredを呼び出す
	 */
	public void unregister() {
		Activity act = UnityPlayer.currentActivity;
	    // Completion is reported later through the service's onUnregistered.
	    GCMRegistrar.unregister(act);
	}
	
	//---------------------------------------------------------------------
	// 通知設定
	//---------------------------------------------------------------------

	/**
	 * 通知無効化設定取得.
	 * @param context Context
	 * @return true/false true=>通知無効化、false=>通知有効化
	 */
	public static boolean getNotifyDisable(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent key reads as false, so notifications stay enabled until they are disabled.
		return pref.getBoolean(PrefNotifyDisable, false );
	}
	/**
	 * 通知無効化設定取得.
	 * @return true/false true=>通知無効化、false=>通知有効化
	 */
	public static boolean getNotifyDisable()
	{
		// The no-argument getters use the current Unity activity as their Context, so they need
		// UnityPlayer.currentActivity to be set.
		return getNotifyDisable( UnityPlayer.currentActivity );
	}
	/**
	 * 通知無効化設定.
	 * @param bDisable　true=>通知無効化、false=>通知有効化（初期値）
	 */
	public static void setNotifyDisable(boolean bDisable)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PrefNotifyDisable, bDisable);
		// commit writes synchronously before returning; its success result is ignored here and in
		// the other setters.
		edit.commit();
	}
	
	/**
	 * 通知履歴数ローテーション設定.
	 * @param context Context
	 * @return　設定された履歴数に依らず次の履歴数を 0  ～ 設定された履歴数 - 1　内で求める。
	 */
	public static int rotationNotifyHistory( Context context )
	{
		// Number_ is static and held only in memory, so the sequence restarts from 0 in a new
		// process.
		int nNotifyHistory = getNotifyHistory( context );
		// Pre-increment means the first ID handed out is 1: with the default history of 5 the IDs
		// run 1, 2, 3, 4, 0, 1, so the sixth notification reuses the first one's ID.
		++Number_;
		// When the history is 1 or less, including 0 or a negative value, every call returns 0; a
		// history that shrinks also resets a larger Number_ here.
		if( Number_ >= nNotifyHistory )
		{
			Number_ = 0;
		}
		return Number_;
	}
	
	/**
	 * 通知履歴数取得.
	 * @param context Context
	 * @return 現在設定された履歴数（初期値5）
	 */
	public static int getNotifyHistory(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 5 is the default when nothing has been stored.
		return pref.getInt(PrefNotifyHistory, 5 );
	}
	/**
	 * 通知履歴数取得.
	 * @return 現在設定された履歴数（初期値5）
	 */
	public static int getNotifyHistory()
	{
		return getNotifyHistory( UnityPlayer.currentActivity );
	}
	/**
	 * 通知履歴数設定.
	 * @param nNum 通知履歴数（初期値5）
	 */
	public static void setNotifyHistory(int nNum)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PrefNotifyHistory, nNum);
		// No range check is made; rotationNotifyHistory treats any value below 2 as a single slot.
		edit.commit();
	}
	
	/**
	 * 通知バイブレーション無効化設定取得.
	 * @param context Context
	 * @return true/false true=>無効化、false=>有効化
	 */
	public static boolean getNotifyDisableVibrate(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False by default, so vibration is on until it is disabled.
		return pref.getBoolean(PrefNotifyDisableVibrate, false );
	}
	/**
	 * 通知バイブレーション無効化設定取得.
	 * @return true/false true=>無効化、false=>有効化
	 */
	public static boolean getNotifyDisableVibrate()
	{
		return getNotifyDisableVibrate( UnityPlayer.currentActivity );
	}
	/**
	 * 通知バイブレーション無効化設定.
	 * @param bVibrate　true=>無効化、false=>有効化（初期値）
	 */
	public static void setNotifyDisableVibrate(boolean bVibrate)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PrefNotifyDisableVibrate, bVibrate);
		edit.commit();
	}
	
	/**
	 * 通知サウンド無効化設定取得.
	 * @param context Context
	 * @return true/false true=>無効化、false=>有効化
	 */
	public static boolean getNotifyDisableSound(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False by default, so sound is on until it is disabled.
		return pref.getBoolean(PrefNotifyDisableSound, false );
	}
	/**
	 * 通知サウンド無効化設定取得.
	 * @return true/false true=>無効化、false=>有効化
	 */
	public static boolean getNotifyDisableSound()
	{
		return getNotifyDisableSound( UnityPlayer.currentActivity );
	}
	/**
	 * 通知サウンド無効化設定.
	 * @param bSound　true=>無効化、false=>有効化（初期値）
	 */
	public static void setNotifyDisableSound(boolean bSound)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PrefNotifyDisableSound, bSound);
		edit.commit();
	}
	
	//---------------------------------------------------------------------
	// ポップアップ通知設定
	//---------------------------------------------------------------------

	/**
	 * 通知表示パターン取得.
	 * @param context コンテキスト
	 * @return NotifyPatternインデックス
	 */
	public static int getNotifyPattern(Context context)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The pattern is stored as the enum ordinal and defaults to None (0); the service indexes
        // NotifyPattern.values() with it, so only 0, 1 and 2 are usable.
        return pref.getInt(PrefNotifyPattern, NotifyPattern.None.ordinal());
	}
	/**
	 * 通知表示パターン取得.
	 * @return NotifyPatternインデックス
	 */
	public static int getNotifyPattern()
	{
		return getNotifyPattern(UnityPlayer.currentActivity);
	}
	
	/**
	 * 通知表示パターン設定.
	 * @param mode NotifyPatternインデックス
	 */
	public static void setNotifyPattern(int mode)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor edit = pref.edit();
        // The ordinal is stored as given: 0 None, 1 Banner, 2 Dialog.
        edit.putInt(PrefNotifyPattern, mode);
        edit.commit();
	}

	/**
	 * ロック解除無効設定.
	 * @param context コンテキスト
	 * @return true=>無効、false=>有効
	 */
	public static boolean getKeyLockDisable(Context context)
	{
		// A null Context falls back to the current Unity activity.
		if(context==null)
			context = UnityPlayer.currentActivity;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // False by default; the service passes the inverse as the KeyguardLock extra, so by
        // default the popups dismiss the lock screen.
        return pref.getBoolean(PrefKeyLockDisable, false);
	}
	
	/**
	 * ロック解除無効設定.
	 * @return true=>無効、false=>有効
	 */
	public static boolean getKeyLockDisable()
	{
		return getKeyLockDisable(UnityPlayer.currentActivity);
	}
	
	/**
	 * ロック解除無効設定.
	 * @param bLock true=>無効、false=>有効（初期値）
	 */
	public static void setKeyLockDisable(boolean bLock)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PrefKeyLockDisable, bLock);
        edit.commit();
	}
	
	/**
	 * No ボタン設定取得.
	 * @param context コンテキスト
	 * @return ボタンタイトル
	 */
	public static String getNegativeButton(Context context)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // No is the caption until one is stored; the service passes it to DialogActivity for the
        // button that only closes the dialog.
        return pref.getString(PrefNegativeButton, "No");
	}
	
	/**
	 * No ボタン設定取得.
	 * @return ボタンタイトル
	 */
	public static String getNegativeButton()
	{
		return getNegativeButton(UnityPlayer.currentActivity);
	}
	
	/**
	 * No ボタン設定.
	 * @param caption ボタンタイトル
	 */
	public static void setNegativeButton(String caption)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PrefNegativeButton, caption);
        edit.commit();
	}
	
	/**
	 * Yes ボタン設定取得.
	 * @param context コンテキスト
	 * @return ボタンタイトル
	 */
	public static String getPositiveButton(Context context)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Yes is the default caption for the dialog button that opens UnityPlayerProxyActivity.
        return pref.getString(PrefPositiveButton, "Yes");
	}
	
	/**
	 * Yes ボタン設定取得.
	 * @return ボタンタイトル
	 */
	public static String getPositiveButton()
	{
		return getPositiveButton(UnityPlayer.currentActivity);
	}
	
	/**
	 * Yes ボタン設定.
	 * @param caption ボタンタイトル
	 */
	public static void setPositiveButton(String caption)
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PrefPositiveButton, caption);
        edit.commit();
	}

	//----------------------------------------------------------------------
	// GCM通知処理
	//----------------------------------------------------------------------
	
	public static boolean IsRun()
	{
		// True while Unity has a current activity.
		return UnityPlayer.currentActivity != null;
	}
	
	//---------------------------------------------------------------------
	// IntentService からのイベント
	//---------------------------------------------------------------------
	
	//---------------------------------------------------------------------
	// デバイス登録成功時の通知状態
	//---------------------------------------------------------------------
	/**
	 * 通知登録済み.
	 * @param context
	 * @param registrationId
	 */
	public static void onRegistered(Context context, String registrationId) {
		if(instance_!=null)
		{
			// Calls the Unity method named by the first argument on the GameObject given to Init;
			// the event is dropped when no instance is set.
			instance_.pluginInterface_.notify("onRegistered", registrationId);
		}
	}
	
	/**
	 * 通知登録解除済み.
	 * @param context
	 * @param registrationId
	 */
	public static void onUnregistered(Context context, String registrationId) {
		if(instance_!=null)
		{
			instance_.pluginInterface_.notify("onUnregistered", registrationId);
		}
	}
	
	/**
	 * 通知エラー発生.
	 * @param context
	 * @param errorId
	 */
	public static void onError(Context context, String errorId) {
		if(instance_!=null)
		{
			instance_.pluginInterface_.notify("onError", errorId);
		}
	}
	
	/**
	 * 通知エラー発生.
	 * @param context
	 * @param errorId
	 */
	public static void onRecoverableError(Context context, String errorId) {
		if(instance_!=null)
		{
			instance_.pluginInterface_.notify("onRecoverableError", errorId);
		}
	}

	/**
	 * 通知メッセージを受信
	 */
	public static void onMessage( String message ) {
		if(instance_!=null)
		{
			// The service calls this after it posts the notification, so Unity receives each
			// message unless notifications are disabled.
			instance_.pluginInterface_.notify("onMessage", message);
		}
	}
}
