/*
 * Runs in-app billing on top of an IabHelper. setup creates the helper and starts it
 * asynchronously; once setup succeeds, it queries owned items and consumes the owned "inapp" items
 * that have details. requestPurchase launches the purchase flow, restarting setup first when the
 * helper says setup is not done. The purchase listener consumes the bought item, and the consume
 * listener reports to the ObserverListener through purchased or failed. Each failure goes to
 * complain, which logs and posts an alert to the main-thread handler, while the hosting activity
 * must pass its results to onActivityResult.
 */
package jp.co.dalbenia.iab.library2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import jp.co.dalbenia.iab.library2.util.IabHelper;
import jp.co.dalbenia.iab.library2.util.IabResult;
import jp.co.dalbenia.iab.library2.util.Inventory;
import jp.co.dalbenia.iab.library2.util.Purchase;
import jp.co.dalbenia.iab.library2.util.SkuDetails;

public class inAppBillingLibrary {
	private static final String TAG = "inAppBillingLibrary2";
	protected static final String INAPP_TYPE_UNCONSUMABLE = "unconsumable";
	/**
	 * Passed to every launchPurchaseFlow call; onActivityResult passes request codes to the helper
	 * unchanged, so the helper is what matches this value.
	 */
	static final int RC_REQUEST = 10001;	// (arbitrary) request code for the purchase flow
	private Activity mParent = null;
	private Handler mHandler = null;
	private IabHelper mHelper = null;
	private String mTemp0 = "";
	/**
	 * Second setup string, handed to the IabHelper constructor.
	 */
	private String mTemp1 = "";
	private ObserverListener mListener = null; 
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	IabHelper.LogDebug(TAG, "Query inventory finished.");

			// Is it a failure?
	        if (result.isFailure()) {
	        	complain("購入済アイテムの問い合わせに失敗しました。", result.getMessage());
	        	// On a failed query nothing is consumed and the listener only hears failed.
	        	if(mListener!=null)mListener.failed(result);
	        	return;
	        }else{
	        	// consume every owned in-app item
	        	List<String> allOwnedSkus = inventory.getAllOwnedSkus();
	        	// Consumes only SKUs that have details and whose type is "inapp"; other owned
	        	// items stay owned. Each consume ends in mConsumeFinishedListener, so purchased
	        	// can fire at startup for items bought earlier, not only for new purchases.
	        	for(int i=0; i<allOwnedSkus.size(); i++){
	        		if(inventory.hasDetails(allOwnedSkus.get(i))){
	        			SkuDetails details = inventory.getSkuDetails(allOwnedSkus.get(i));
		        		if(details.getType().equals("inapp")){
			        		Purchase purchase = inventory.getPurchase(allOwnedSkus.get(i));
			        		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			        		IabHelper.LogDebug(TAG, 
			        				"Inventory consume: "
			        				+allOwnedSkus.get(i)+", "
			        				+details.getType()+", "
			        				+details.getPrice()+", "
			        				+details.getDescription());			        		
			        	}
	        		}
	        	}//for
	        }
	    }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
			new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        IabHelper.LogDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        if (result.isFailure()) {
	        	// A user cancel takes the cancel branch, and the alert gets an empty title.
	        	if(result.getResponse()==IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED){	// 購入キャンセル
		        	complain("", result.getMessage());
	        	}else{							// 購入失敗
		        	complain("アイテムの購入に失敗しました。", result.getMessage());
	        	}
	        	// A user cancel also reports through failed; no code in this class calls cancelled
	        	// or refunded.
	        	if(mListener!=null)mListener.failed(result);
	        	return;
	        }
	        IabHelper.LogDebug(TAG, "purchase successful.");
	        // purchased is sent only after the consume succeeds, so the observer never hears of a
	        // purchase whose consume failed.
	        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	    }
	};	
	
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            IabHelper.LogDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // Quantity is always reported as 1, and the whole Purchase is handed over for the
                // receiver to read.
                if(mListener!=null)mListener.purchased(purchase.getSku(), 1, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase);
                IabHelper.LogDebug(TAG, "End consumption flow.");
            }
            else {
                complain("購入済アイテムの消費に失敗しました。", result.getMessage());
                if(mListener!=null)mListener.failed(result);
            }
        }
    };

//-----------------------------------------------------------------------//
	
	/**
	 * [Interface] Observer listener
	 *
	 */
	public interface ObserverListener{
		void purchased(String productId, int quantity, long purchaseTime, 
				String developerPayload, Purchase purchase);
		void cancelled(String productId, int quantity, long purchaseTime, 
				String developerPayload);
		void refunded(String productId, int quantity, long purchaseTime, 
				String developerPayload);
		void failed(IabResult result);
	}

	public void setup(
			Activity parent, final String temp0, final String temp1) {
		// Runs once per instance: later calls are ignored until destroy clears mParent.
		if(mParent==null){
			mParent = parent;
			// Preparing a Looper lets a background thread call setup; the handler is bound to the
			// main looper so alerts are shown on the UI thread.
			if(Looper.myLooper()==null){
				Looper.prepare();
			}
			mHandler = new Handler(Looper.getMainLooper());
			
			mTemp0 = temp0;
			mTemp1 = temp1;

			IabHelper.LogDebug(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(mParent, mTemp1);

			/* enable debug logging (for a production application, you should set this to false).
			*/
			mHelper.enableDebugLogging(true);
			
			/* Start setup. This is asynchronous and the specified listener
			 * will be called once setup completes.
			 */
			IabHelper.LogDebug(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
		            IabHelper.LogDebug(TAG, "Setup finished.");
					if (result.isSuccess()) {
						IabHelper.LogDebug(TAG, "Setup successful. Querying inventory.");
						// The inventory query, and with it the startup consume pass, starts only
						// when setup succeeds; a failed setup here reports nothing to the
						// listener.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});		
			IabHelper.LogDebug(TAG, "Finish setup.");
		}
	}

	public void complain(final String title, final String message) {
		Log.e(TAG, title+"："+message);
		// Posting through mHandler lets complain be called from billing callbacks on any thread
		// while the dialog is built on the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				alert(title, message);
			}
		});
	}

	public void alert(String title, String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mParent);
		if (title!="") bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * mHandler and mListener are kept; mHelper becomes null, so requestPurchase and
	 * onActivityResult need setup to run again first.
	 */
	public void destroy() {
		if(mHelper!=null)mHelper.dispose();
		mHelper = null;
		mParent = null;
	}

	/**
	 * inner request from other classes
	 * 
	 * @param requestCode resultCode data
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper.LogDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Returns whatever the helper reports as handled; requires setup to have run and destroy
		// not to have been called since.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Observerのリスナを登録
	 * @param listener
	 */
	public void setObserverListener(ObserverListener listener) {
		mListener = listener;
	}	
	
	/**
	 * 課金処理
	 * @param productId プロダクトID
	 * @param developerPayload 支払のメタデータ
	 * @return true:購入フロー開始 false:失敗
	 */
	public boolean requestPurchase(final String productId, final String developerPayload){
		boolean rslt = false;
		IabHelper.LogDebug(TAG, "Launching purchase flow for " + productId);
		// When setup is not done, the helper is disposed and set up again, and the purchase flow
		// is launched only from the setup callback.
		if(!mHelper.IsSetupDone()){
			// re-run setup, then start the purchase flow
			mHelper.dispose();
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result){
					if (result.isFailure()) {
						complain("", result.getMessage());
						if(mListener!=null)mListener.failed(result);
						return;
					}
					IabHelper.LogDebug(TAG, "Setup finished.");
					mHelper.launchPurchaseFlow(mParent, productId, RC_REQUEST, 
							mPurchaseFinishedListener, developerPayload); 
				}
			});	
			// True here means only that setup was restarted; the launch, or a failure reported
			// through complain and failed, comes later in the callback.
			rslt = true;
		}else{
			rslt = mHelper.launchPurchaseFlow(mParent, productId, RC_REQUEST, 
				mPurchaseFinishedListener, developerPayload);
		}
		return rslt;		
	}	

}
