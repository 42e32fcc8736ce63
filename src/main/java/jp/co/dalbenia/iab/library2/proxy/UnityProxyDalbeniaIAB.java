/*
 * Bridges Unity script calls to the in-app billing library through one static instance: Setup
 * creates it once, Buy starts a purchase, HandleActivityResult passes activity results on, and
 * Destroy releases it. Before each purchase request the item id is written to private preferences
 * under a transaction key, and the purchase, cancel, refund and failure callbacks remove it.
 * UserTransactionKey therefore reports a purchase that was started but not yet resolved. When a
 * game object name is given, this instance becomes the library's listener and forwards completed
 * purchases to that object through UnitySendMessage.
 */
package jp.co.dalbenia.iab.library2.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.dalbenia.iab.library2.inAppBillingLibrary;
import jp.co.dalbenia.iab.library2.util.IabResult;
import jp.co.dalbenia.iab.library2.util.Purchase;

public class UnityProxyDalbeniaIAB  implements inAppBillingLibrary.ObserverListener {
    private static final String TAG = "UnityProxyDalbeniaIAB";
    /**
     * Billing library owned by this instance; it is null before setup and after destroy, which
     * handleActivityResult checks.
     */
    private inAppBillingLibrary mIab = null;
    /**
     * Target object for purchase messages; it stays empty when no game object name was given.
     */
    private String mGameObject = "";
    private SharedPreferences mPrefs = null;
    
    /**
     * An empty name registers a null observer instead of this instance. For example, "" gives
     * null, while "Shop" stores "Shop" and registers this instance.
     */
    private void setup(String sku1, String sku2,Activity parent,String gameObjectName) {
        boolean bObserver = !(gameObjectName.equals("")); 
        if( bObserver ){
            mGameObject = gameObjectName;
            setup(sku1,sku2, parent, this);
        }else{
            setup(sku1,sku2, parent, (inAppBillingLibrary.ObserverListener)null);
        }
    }
    
    /**
     * Opens the preferences, then builds a new library, attaches the given observer (possibly
     * null) and starts it with both SKU arguments. Every transaction-key helper dereferences
     * mPrefs, so none of them may run before this.
     */
    private void setup(String sku1, String sku2, Activity parent, inAppBillingLibrary.ObserverListener observer) {
        // The preferences file is named after the package and opened in the private mode.
        mPrefs = parent.getSharedPreferences(parent.getPackageName(), Context.MODE_PRIVATE);

        mIab = new inAppBillingLibrary();
        mIab.setObserverListener(observer);
        mIab.setup(parent, sku1,sku2);
    }
    
    
    
    /**
     * Records itemId as the pending transaction before asking the library to buy, and removes it
     * if the library returns false, so a request that never started leaves no key. Example:
     * Buy("gem100") stores "gem100" under userTransaction; on false it is removed and false is
     * returned.
     */
    private boolean requestPurchase(String itemId , String appuserid) {
        
        setUserTransactionKey(itemId);
        
        boolean bRet = mIab.requestPurchase(itemId , appuserid);
        if ( bRet == false) {
            clearUserTransactionKey();
        }
        return bRet;
    }

    /**
     * A false return, including when no library exists, tells the calling activity to pass the
     * result to its superclass.
     */
    private boolean handleActivityResult(int requestCode, int resultCode, Intent data){
         if ( mIab == null ) return false;
         return mIab.onActivityResult(requestCode, resultCode, data);
    }
    

    /**
     * A second call does nothing; the game object name is reset only when a library existed.
     */
    private void destroy(){
        if (mIab != null) {
            mIab.destroy();
            mIab = null;
            mGameObject = "";
        }
    }
    
    private void restoreTransactions() {
    }

    /**
     * Sends two messages to the registered game object: first the raw purchase JSON, then a
     * comma-separated string. For example, productId "gem100" gives "null,gem100,android,<signature>".
     */
    public void purchased(String productId, int quantity, long purchaseTime, String developerPayload, Purchase purchase) {

        // Messages go to the static instance's game object, and nothing is sent once Destroy has
        // nulled it. The JSON is sent before the summary message, and the pending key is cleared
        // only after both.
        if (mInstance != null) {
            UnityPlayer.UnitySendMessage(mInstance.mGameObject, "RecieveJSON", purchase.getOriginalJson());
            UnityPlayer.UnitySendMessage(mInstance.mGameObject, "DidFinishedInAppPurchase", "null," + productId + ",android," + purchase.getSignature());
            clearUserTransactionKey();
        }
    }

    public
    void cancelled(String productId, int quantity, long purchaseTime, String developerPayload) {
        // Cancel and refund only clear the pending key; no message reaches the game object.
        if (mInstance != null) {
            clearUserTransactionKey();
        }
    }
    
    public
    void refunded(String productId, int quantity, long purchaseTime, String developerPayload) {
        if (mInstance != null) {
            clearUserTransactionKey();
        }
    }
    
    public
    void failed(IabResult result) {
        // Clears the key without an mInstance check, so mPrefs must already be set; the result
        // itself is not logged.
        clearUserTransactionKey();
        Log.i(TAG, "ObserverListener.failed: ");
    }

    private void incrementProductCounter(String productId) {
        int counter = mPrefs.getInt(productId, 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(productId, counter + 1);
        editor.commit();
    }

    private void clearUserTransactionKey() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("userTransaction");
        // commit() applies the change before returning, so a following UserTransactionKey call
        // sees it.
        editor.commit();
    }

    /**
     * True from a purchase request until a callback or ClearUserTransactionKey removes the key.
     */
    private boolean isUserTransactionKey() {
        return mPrefs.contains("userTransaction");
    }


    private void setUserTransactionKey(String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("userTransaction", value);
        editor.commit();
    }

    public boolean isUseInAppBilling(){ return true; }


    /**
     * Single shared instance used by every static entry point; null until Setup and again after
     * Destroy.
     */
    private static UnityProxyDalbeniaIAB mInstance = null;
    private static String mDialogGameObject = "";
    
    /**
     * The first call creates the instance on the current Unity activity, passing its package name
     * as the first SKU argument and temp1 as the second. Later calls are ignored until Destroy.
     */
    public static void Setup(String temp1, String gameObject){
        if( mInstance == null ){
            mInstance= new UnityProxyDalbeniaIAB();
            mInstance.setup( UnityPlayer.currentActivity.getPackageName(),temp1, UnityPlayer.currentActivity ,gameObject);
        }
    }
    
    /**
     * Registers the given listener directly instead of this instance; it is also ignored once an
     * instance exists.
     */
    public static void Setup(String temp0, String temp1, Activity parent, inAppBillingLibrary.ObserverListener listener){
        if( mInstance == null ){
            mInstance= new UnityProxyDalbeniaIAB();
            mInstance.setup(temp0,temp1, parent ,listener);
        }
    }
    
    /**
     * isUseInAppBilling is always true, so this reports whether Setup has created an instance.
     */
    public static boolean IsUseInAppBilling(){ return (mInstance == null ) ? false : mInstance.isUseInAppBilling(); }
    public static boolean Buy(String itemId) { return Buy(itemId,""); }
    /**
     * Returns false without touching preferences when Setup has not run.
     */
    public static boolean Buy(String itemId, String appuserid){ return (mInstance == null ) ? false : mInstance.requestPurchase(itemId,appuserid); }
    
    public static void Destroy() {
        Log.d(TAG,"Destroy");
        if (mInstance != null) {
            mInstance.destroy();
            // Clearing the singleton lets a later Setup build a new library.
            mInstance = null;
        }
    }


	public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult("+ requestCode + "," + resultCode + "," + data);
        return ( mInstance == null ) ? false : mInstance.handleActivityResult(requestCode,resultCode,data);
    }
	public static void RestoreTransactions() { if( mInstance != null ) mInstance.restoreTransactions(); }


    /**
     * False before Setup; otherwise, whether a pending transaction key is stored.
     */
    public static boolean UserTransactionKey() { return (mInstance == null ) ? false : mInstance.isUserTransactionKey(); }
    public static void ClearUserTransactionKey() { if( mInstance != null ) mInstance.clearUserTransactionKey(); }
  
}
