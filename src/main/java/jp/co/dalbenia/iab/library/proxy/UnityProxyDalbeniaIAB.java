package jp.co.dalbenia.iab.library.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.dalbenia.iab.library.IABDB;
import jp.co.dalbenia.iab.library.inAppBillingLibrary;

/**
 * A UnityPlayer proxy class that controls inAppBilling class
 * 
 *
 */
public class UnityProxyDalbeniaIAB implements inAppBillingLibrary.ObserverListener {
	private static final String TAG = "UnityProxyDalbeniaIAB";
	private static UnityProxyDalbeniaIAB mInstance = null;

	private inAppBillingLibrary mIab = null;
	private String mGameObject = "";
	
	// Holds the pending transaction key and per-product counters.
	private SharedPreferences mPrefs = null;
	
	//------------------------------------------//
	
	public boolean isUseInAppBilling() {
		return true;
	}

	private void setup(String temp0, String temp1, Activity parent, String gameObject) {
		// Gives the calling thread a looper if it has none; the handler below is always bound to
		// the main looper.
		if(Looper.myLooper()==null){
			Looper.prepare();
		}
		Handler handler = new Handler(Looper.getMainLooper());
		setup(temp0, temp1, parent, handler);
		
		// With an empty game object name the proxy is not registered as observer, so no results
		// are forwarded to Unity.
		if(!gameObject.equals("")){
			mGameObject = gameObject;
			setObserverListener(this);
		}
	}
	
	private void setup(String temp0, String temp1,  Activity parent, Handler handler) {
		// Preferences live in a private file named after the app package.
		mPrefs = parent.getSharedPreferences(parent.getPackageName(), Context.MODE_PRIVATE);
		mIab = new inAppBillingLibrary();
		mIab.setup(parent, handler, temp0, temp1);
	}
	
	private boolean requestPurchase(String productId) {
		boolean rslt = mIab.RequestPurchase(productId, "inapp", "");
		// The pending key is stored only when the request returned true; an observer callback
		// clears it later.
		if(rslt){ setUserTransactionKey(productId); }
		return rslt;
	}
	
	private boolean requestPurchaseWithPayload(String productId, String type, String payload){
		boolean rslt = mIab.RequestPurchase(productId, type, payload);
		if(rslt){ setUserTransactionKey(productId); }
		return rslt;
	}
	
	private void destroy() {
		// Once mIab is cleared, repeated calls do nothing.
		if(mIab!=null){
			mIab.destroy();
			mIab=null;
			mGameObject = "";
		}
	}
	
	private void restoreTransactions() {
		mIab.restoreDatabase();
	}
	
	private void setObserverListener(inAppBillingLibrary.ObserverListener listener) {
		mIab.setObserverListener(listener);
	}

	private void bindObserver() {
		mIab.registerObserver();
	}
	
	private void unbindObserver() {
		mIab.unregisterObserver();
	}
	
	private IABDB getBillingDataBase() { return mIab.getBillingDataBase(); }

	//------------------------------------------ implementation for ObserverListener 
	/**
	 * called when the purchase completed
	 * @param itemId		purchased product id
	 * @param quantity		purchased quantity
	 * @param purchaseTime	time of the purchase
	 * @param developerPayload	developer payload data
	 * @param signedData	signed purchase data, sent to Unity as JSON
	 * @param signature		purchase signature
	 */
	@Override
	public void purchased(String itemId, int quantity, long purchaseTime,
			String developerPayload, String signedData, 
			String signature) {
		// Messages are sent to the singleton's game object, so after Destroy clears mInstance the
		// result is not forwarded.
		if(mInstance!=null){
			// Unity first gets the signed data, then a comma list: literal "null", item id,
			// "android", signature, e.g. "null,coins100,android,<signature>".
			UnityPlayer.UnitySendMessage(mInstance.mGameObject, "RecieveJSON", signedData);
			UnityPlayer.UnitySendMessage(mInstance.mGameObject, "DidFinishedInAppPurchase", 
					"null," + itemId + ",android," + signature);
			// has been successfuly purchased
			clearUserTransactionKey();
		}
	}
	
	/**
	 * called when the purchase was caceled
	 * @param productId
	 * @param quantity
	 * @param purchaseTime
	 * @param developerPayload
	 */
	@Override
	public void cancelled(String productId, int quantity, long purchaseTime, 
			String developerPayload) {
		if(mInstance!=null){
			//-- cancel process
			clearUserTransactionKey();
		}
	}

	/**
	 * call when purchase refund was done
	 * @param productId
	 * @param quantity
	 * @param purchaseTime
	 * @param developerPayload
	 */
	@Override
	public void refunded(String productId, int quantity, long purchaseTime, 
			String developerPayload) {
		if(mInstance!=null){
			// processing refund
			clearUserTransactionKey();
		}
	}

	/**
	 * called when some error, exception occurs
	 */
	@Override
	public void failed() {
		// Unlike the other callbacks, this one runs without checking mInstance and relies on
		// mPrefs from setup.
		clearUserTransactionKey();
	}

/*
 * 内部管理用
 */
	private void incrementProductCounter(String productId) {
		// A missing key counts from 0, so the first call stores 1.
		int i = mPrefs.getInt(productId, 0);
		SharedPreferences.Editor prefs_editor = mPrefs.edit();
		prefs_editor.putInt( productId, i+1);
		// commit writes synchronously and returns only after the value is stored.
		prefs_editor.commit();
	}
	
	private void clearUserTransactionKey() {
		SharedPreferences.Editor prefs_editor = mPrefs.edit();
		prefs_editor.remove("userTransaction");
		prefs_editor.commit();
	}
	
	private boolean isUserTransactionKey() {
		return mPrefs.contains("userTransaction");
	}
	
	private void setUserTransactionKey(String productId) {
		SharedPreferences.Editor prefs_editor = mPrefs.edit();
		// Only one pending product is kept; a new purchase overwrites the previous id.
		prefs_editor.putString("userTransaction", productId);
		prefs_editor.commit();
	}
	
//---------------------------------------
//-- for unity plugin
//---------------------------------------
	
	
	/**
	 * 課金SDKを初期化
	 * @param temp1	RSA暗号化コード
	 * @param gameObject	メッセージを送るgameObjectの名前
	 */
	public static void Setup(String temp1, String gameObject) {
		// Only the first Setup takes effect; later calls are ignored until Destroy resets the
		// singleton.
		if(mInstance==null){
			mInstance = new UnityProxyDalbeniaIAB();
			// The package name is passed as temp0.
			mInstance.setup(UnityPlayer.currentActivity.getPackageName(), 
					temp1, UnityPlayer.currentActivity, gameObject);
		}
	}
	
	/**
	 * 課金SDKを初期化（通常はこれを使うことはないです）
	 * @param temp0	app id
	 * @param temp1	RSA暗号化コード
	 * @param parent Activity
	 * @param handler	scenario制御ハンドラ
	 */
	public static void Setup(String temp0, String temp1, Activity parent, Handler handler) {
		if(mInstance==null){
			mInstance = new UnityProxyDalbeniaIAB();
			mInstance.setup(temp0, temp1, parent, handler);
		}
	}
	
	/**
	 * 今回の課金SDKを使うかどうかの判断材料
	 * @return 初期化済み:true, 未初期化:false
	 */
	public static boolean IsUseInAppBilling(){
		// The instance always answers true, so this only reports whether Setup has run.
		return mInstance==null ? false : mInstance.isUseInAppBilling();
	}
	
	/**
	 * 課金する
	 * @param productId プロダクトID
	 * @return 成功：true、失敗：false
	 */
	public static boolean Buy(String productId) {
		return mInstance==null ? false : mInstance.requestPurchase(productId);
	}
	
	/**
	 * 課金する
	 * @param productId 商品ID
	 * @param type	未使用（常に"inapp"として扱う）
	 * @param payload 支払のメタデータ
	 * @return 成功：true、失敗：false
	 */
	public static boolean Buy(String productId, String type, String payload) {
		return mInstance==null ? false : mInstance.requestPurchaseWithPayload(productId, "inapp",payload);
	}
	
	/**
	 * 課金処理を終了
	 */
	public static void Destroy() {
		Log.d(TAG, "Destroy");
		if(mInstance!=null){
			// Clearing mInstance lets a later Setup build a fresh instance.
			mInstance.destroy();
			mInstance=null;
		}
	}
	
	/**
	 * アイテムのリストア
	 */
	public static void RestoreTransactions() {
		if(mInstance!=null){mInstance.restoreTransactions();};
	}
	
	/**
	 * リストアするかどうか判定する
	 * @return	未完了の取引があればtrue
	 */
	public static boolean UserTransactionKey() {
		return mInstance==null ? false : mInstance.isUserTransactionKey();
	}
	
	/**
	 * 内部的な遷移変数をリセットする
	 */
	public static void ClearUserTransactionKey() {
		if(mInstance!=null){mInstance.clearUserTransactionKey();};
	}

//---------------------------------------
//-- Observer用
//---------------------------------------
	public static void SetObserverListener(inAppBillingLibrary.ObserverListener listener) {
		if(mInstance!=null){mInstance.setObserverListener(listener);};
	}	
	public static void BindObserver() {
		if(mInstance!=null){mInstance.bindObserver();};
	}
	public static void UnbindObserver() {
		if(mInstance!=null){mInstance.unbindObserver();};
	}	
	public static IABDB GetBillingDataBase() { 
		return mInstance==null ? null : mInstance.getBillingDataBase(); 
	}
}
