/*
 * Wraps the billing pieces behind one object an Activity drives: setup builds the observer,
 * billing service and purchase database and registers the observer with ResponseHandler, and
 * destroy tears them down again. Billing results come back through the inner observer, which
 * restores past purchases on first support, records a successful restore in the Activity's
 * preferences, and forwards purchase states and failures to the app's ObserverListener. Each
 * dialog is posted to the handler given to setup, so setup must run before any other public
 * method.
 */
package jp.co.dalbenia.iab.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class inAppBillingLibrary
{
	/**
	 * ObserverListener
	 * 
	 * 購入に関するコールバックリスナー
	 */
	public interface ObserverListener
	{
		/**
		 * Receives only PURCHASED states; signedData and signature are passed on unchanged so the
		 * app can check them itself.
		 */
		public void purchased(String productId, int quantity, long purchaseTime,
				String developerPayload, String signedData, String signature );
		public void cancelled(String productId, int quantity, long purchaseTime, String developerPayload);
		public void refunded(String productId, int quantity, long purchaseTime, String developerPayload);
		/**
		 * Has no arguments: the observer calls it for any purchase response other than OK or user
		 * cancellation.
		 */
		public void failed();
	}
	
	private static final String TAG = "inAppBillingLibrary";
	/**
	 * Preference key that stays false until a restore succeeds, so restoreTransactions is retried
	 * on each supported check until then.
	 */
	private static final String DB_INITIALIZED = "mgiab_db_initialized";

	private Activity mParent;
	private Handler mHandler;
	private BillingService mBillingService;	// billing service
	private LibraryPurchaseObserver mPurchaseObserver;	// required billing library tools
	private ObserverListener mListener;		// callback listener
	private IABDB mPurchaseDatabase;	// in-app billing database helper

	/**
	 * コンストラクタ
	 */
	public inAppBillingLibrary()
	{
		mParent = null;
		mHandler = null;
		mBillingService = null;
		mPurchaseObserver = null;
		mListener = null;
		mPurchaseDatabase = null;
	}

	/**
	 * IABDB
	 * 
	 * インスタンス取得
	 */
	public IABDB getBillingDataBase()
	{
		return mPurchaseDatabase;
	}

	/**
	 * createDialog
	 * 
	 * OKボタンのみの通知ダイアログ
	 */
	private Dialog createDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null);
        return builder.create();
	}

	/**
	 * createWarningDialog
	 * 
	 * ヘルプへのリンク付きの警告ダイアログ
	 */
	private Dialog createWarningDialog(String title, String message)
	{
		// The %lang% and %region% placeholders are filled from the default locale before parsing.
		String url = "http://market.android.com/support/bin/answer.py?answer=1050566&amp;hl=%lang%&amp;dl=%region%";
		url = replaceLanguageAndRegion(url);
		final Uri helpUrl = Uri.parse(url);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setTitle(title)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton("learn more", new DialogInterface.OnClickListener()
        {
        	// The negative button opens the help page with the parent Activity, so the dialog must
        	// be shown while that Activity is alive.
        	public void onClick(DialogInterface dialog, int which)
        	{
        		Intent intent = new Intent(Intent.ACTION_VIEW, helpUrl);
        		mParent.startActivity(intent);
        	}
        });
        return builder.create();
	}

	/**
	 * replaceLanguageAndRegion
	 * 
	 * %lang%と%region%を現在のロケールで置換
	 */
	private String replaceLanguageAndRegion(String str)
	{
		// Both replacements run if either placeholder is present; a string without them comes back
		// unchanged.
		if(str.contains("%lang%")||str.contains("%region%"))
		{
			Locale locale = Locale.getDefault();
			// For a default locale of language "en" and country "US" this yields "en" and "us".
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	/**
	 * restoreDatabase
	 * 
	 * 未初期化の場合に購入済み履歴をリストア
	 */
	public void restoreDatabase()
	{
		// Uses the parent Activity's private preferences, so the flag is kept per Activity class
		// and not shared with other Activities.
		SharedPreferences prefs = mParent.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized)
		{
			// The restored purchases arrive later through onPurchaseStateChange; the flag is only
			// set in onRestoreTransactionsResponse on RESULT_OK.
			mBillingService.restoreTransactions();
			mHandler.post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(mParent, "購入済み履歴をリストアしています。", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * RequestPurchase
	 * 
	 * 購入のリクエストを実行します。
	 */
	public boolean RequestPurchase(String itemId, String type, String payload)
	{
		// Returns true only when a request was started; its outcome comes later through the
		// listener, and a user cancellation is reported to nobody.
		boolean result = true;
		
		// すでに課金機能の準備が済んでいるかを確認します。
		if (!mBillingService.checkBillingSupported(null))
		{
			// 課金機能が利用できない場合は通知を行います。
			showDialogBillingCanNotConnect();
			result = false;
		}
		else
		{
			// 課金機能が利用可能な場合は取引を開始します。
			// 取引が開始ができた場合か、中断したかの応答はresponseHandlerから通知されます。
			result = mBillingService.requestPurchase(itemId, type, payload);
			// Both failure paths show the same warning dialog before returning false.
			if(!result)
			{
				// 取引が開始できなかった場合
				showDialogBillingCanNotConnect();
			}
		}
		
		return result;
	}

	/**
	 * showDialogBillingThankYouForYourPurchase
	 * 
	 * 購入手続きが完了したことをユーザに通知
	 */
	public void showDialogBillingThankYouForYourPurchase()
	{
		// Posting lets these dialog methods be called from any thread, but they throw if setup got
		// a null handler.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Dialog dialog = createDialog("購入手続きが完了しました。", "お買い上げありがとうございました。");
				dialog.show();
			} 
		});
	}

	/**
	 * showDialogBillingCanNotConnect
	 * 
	 * 支払い系未対応をユーザに通知
	 */
	public void showDialogBillingCanNotConnect()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Dialog dialog = createWarningDialog(
						"Android Marketに接続できません。", "Android Marketのバージョンまたはこのデバイスの購入設定をご確認ください。");
				dialog.show();
			}
		});
	}

	/**
	 * showDialogBillingNotSupported
	 * 
	 * 購入が利用できないことをユーザに通知
	 */
	public void showDialogBillingNotSupported()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Dialog dialog = createWarningDialog("購入を行う事はできません。", "そのサービスは現時点では利用できません。");
				dialog.show();
			}
		});
	}

	/**
	 * showDialogBillingSubscriptionsNotSupported
	 * 
	 * サブスクリプション系未対応をユーザに通知
	 */
	public void showDialogBillingSubscriptionsNotSupported()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Dialog dialog = createWarningDialog("サブスクリプションを購入する事はできません。", "そのサービスは現時点では利用できません。");
				dialog.show();
			}
		});
	}
	
	/**
	 * setup
	 * 
	 * ライブラリーの初期化を行います。
	 */
	public void setup(Activity parent, Handler handler, String remoteNum1, String remoteNum2)
	{
		// Runs only once per lifetime: a second call is ignored until destroy clears mParent.
		if(mParent == null)
		{
			mParent = parent;
			// The same handler is used for this class's dialogs and given to the observer for its
			// callbacks.
			mHandler = handler;
			// setup key values
			Security.Setup(remoteNum1, remoteNum2);
			// instantiate parts
			mPurchaseObserver = new LibraryPurchaseObserver(mParent, handler);
			// The context must be set before checkBillingSupported, which needs it to reach the
			// billing service.
			mBillingService = new BillingService();
			mBillingService.setContext(mParent);
			mPurchaseDatabase = new IABDB(mParent);
			// set instances to response handler
			registerObserver();
			// Registering first matters, since the reply to this check reaches onBillingSupported
			// and, when supported, starts the restore.
			if (!mBillingService.checkBillingSupported(null))
			{
				// 課金機能が利用できない場合は通知を行います。
				showDialogBillingCanNotConnect();
			}
		}
	}
	
	/**
	 * registerObserver
	 * 
	 * 購入時のコールバックリスナー登録
	 */
	public void registerObserver()
	{
		// Registering twice without unregistering hands the same observer to ResponseHandler
		// again.
		ResponseHandler.register(mPurchaseObserver);
	}

	/**
	 * unregisterObserver
	 * 
	 * 購入時のコールバックリスナー解除
	 */
	public void unregisterObserver()
	{
		ResponseHandler.unregister(mPurchaseObserver);
	}

	/**
	 * destroy
	 * 
	 * ライブラリーの後処理
	 */
	public void destroy()
	{
		// Guarding on mBillingService makes a second destroy a no-op; unregistering before unbind
		// stops callbacks into a half-released object.
		if(mBillingService!=null)
		{
			// コールバックを解除
			unregisterObserver();
			// サービスとの接続を解除
			mBillingService.unbind();
			mBillingService = null;
			// データベース解放
			mPurchaseDatabase.close();
			// その他リンク解除
			mPurchaseObserver = null;
			mListener = null;
			// Clearing mParent lets setup run again with a new Activity.
			mParent = null;
		}
	}

	/**
	 * setObserverListener
	 * 
	 * 購入時のコールバックリスナー登録
	 */
	public void setObserverListener(ObserverListener listener)
	{
		mListener = listener;
	}

	/**
	 * LibraryPurchaseObserver
	 * 
	 * ResponseHandlerへ渡す、実装済みのコールバック
	 *
	 */
	private class LibraryPurchaseObserver extends PurchaseObserver
	{
		public LibraryPurchaseObserver(Activity activity, Handler handler)
		{
			super(activity, handler);
		}

		/**
		 * onBillingSupported()
		 * 
		 * 必須：課金機能のサポート状況が通知されたときに呼び出される
		 */
		@Override
		public void onBillingSupported(boolean supported, String type)
		{
			// A null type is treated as an in-app check, which is what setup and RequestPurchase
			// send.
			if (type == null || type.equals("inapp"))
			{
				if (supported)
				{
					restoreDatabase();
				}
				else
				{
					showDialogBillingCanNotConnect();
				}
			}
			else if (type.equals("subs"))
			{
				// Supported subscriptions need no action, so only the failure is reported.
				if (!supported)
				{
					showDialogBillingSubscriptionsNotSupported();
				}
			}
		}

		/**
		 * onPurchaseStateChange()
		 * 
		 * 必須：購入状態が変化したときに呼び出される
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity,
				long purchaseTime, String developerPayload, String signedData, String signature)
		{
			// Without a listener the state change is dropped, and states other than the ones
			// checked below are ignored.
			if ( mListener != null )
			{
				if (purchaseState == Consts.PurchaseState.PURCHASED)
				{
					mListener.purchased(productId, quantity, purchaseTime, developerPayload, signedData, signature);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED)
				{
					mListener.cancelled(productId, quantity, purchaseTime, developerPayload);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED)
				{
					mListener.cancelled(productId, quantity, purchaseTime, developerPayload);				
				}
				else if (purchaseState == Consts.PurchaseState.REFUNDED)
				{
					mListener.refunded(productId, quantity, purchaseTime, developerPayload);
				}
			}
		}

		/**
		 * onRequestPurchaseResponse()
		 * 
		 * 必須：非同期のリクエストの応答が返ってきた場合に呼び出される
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
			// User cancellation counts as a normal result, so only other non-OK codes reach
			// failed().
			if ( responseCode != Consts.ResponseCode.RESULT_OK
					&& responseCode != Consts.ResponseCode.RESULT_USER_CANCELED )
			{
				if (mListener != null)
					mListener.failed();
				else
					Log.i(TAG, "failed: mListener is null");
			}
		}
		
		/**
		 * onRestoreTransactionsResponse()
		 * 
		 * 必須：restoreTransactionsの実行結果を返します。
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				SharedPreferences prefs = mParent.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit writes synchronously, so the flag is stored before this callback returns.
				edit.commit();
			}
		}
	}

}
