/*
 * Shows an incoming push message in a window 80% of the screen wide, with the text above two
 * equal-width buttons whose captions come from the "NegativeButton" and "PositiveButton" extras.
 * The negative button just closes the window; the positive one launches UnityPlayerProxyActivity
 * through a PendingIntent and then closes. When the "KeyguardLock" extra is true, onCreate creates
 * a keyguard lock that onResume disables and onStop re-enables. There is no timeout, so the window
 * stays until a button is pressed or the activity is otherwise finished.
 */
package jp.co.melvinor.notification;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalbenia.player.UnityPlayerProxyActivity;

/**
 * 通知メッセージ（ダイアログ）表示アクティビティ
 */
public class DialogActivity extends Activity {

	//---------------------------------------------------------------------
	// 非公開フィールド
	//---------------------------------------------------------------------
	
	// LOG_TAG
	private static final String TAG					= "DialogActivity";
	/// パワーマネージャ用フラグ
	private final int FLAG_DISMISS_KEYGUARD			= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
													| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
													| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	/// KeyguardLockDisable参照
	private boolean mbKeyguardLock;
	/// KeyguardLock
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	//---------------------------------------------------------------------
	// アクティビティ生成
	//---------------------------------------------------------------------
	
	/**
	 * 生成イベント（ダイアログ表示）
	 * 生成開始時に１度だけCallされる
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		// ウインドウでタイトル
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON,
		 	res.getIdentifier("app_icon", "drawable", getPackageName()) );
		// ダイアログサイズを求める
		DisplayMetrics outMetrics = res.getDisplayMetrics();
		// Example: a 1080-pixel-wide screen gives a window 864 pixels wide; the cast drops any
		// fraction.
		int width = (int)(outMetrics.widthPixels*0.8);
		// ダイアログ作成
		LinearLayout layout;
		layout = new LinearLayout(this);
		// ダイアログレイアウトの設定
    	layout.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(layout);
		// The orientation is set again after setContentView; the last value, vertical, is what
		// stacks the title above the button row.
		layout.setOrientation(LinearLayout.VERTICAL);

		// 引数をコンテンツ設定
	    Intent intent = getIntent();
		String title = intent.getStringExtra("message");

		// タイトルを設定
		TextView tv = new TextView(this);
		tv.setText(title);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		layout.addView(tv);
		
		// Button
		LinearLayout btnlayout = new LinearLayout(this);
		btnlayout.setOrientation(LinearLayout.HORIZONTAL);	// ボタンを横に繋げるのでHorizontalともに設定
		layout.addView(btnlayout);
       // Cancelボタン
		Button btn1 = new Button(this);
		// Captions are read from NotificationServicesPlugin preferences by the service, which
		// defaults them to No and Yes.
		btn1.setText(intent.getStringExtra("NegativeButton"));
		btn1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Activity終了
				finish();
			};
		});
		btnlayout.setGravity(Gravity.CENTER);
		// Fill width with weight 1.0 on both buttons splits the row evenly between them.
		btn1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0F));
		btnlayout.addView(btn1);

        // OKボタン
		Button btn2 = new Button(this);
		btn2.setText(intent.getStringExtra("PositiveButton"));
		btn2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// クラスの指定
				Intent notificationIntent = new Intent(DialogActivity.this, UnityPlayerProxyActivity.class);
				// The launch works the same way as BannerActivity.onClick: request code 0 with
				// FLAG_UPDATE_CURRENT, and a cancelled PendingIntent is only printed before the
				// dialog closes.
				PendingIntent intent = PendingIntent.getActivity(DialogActivity.this, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					intent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				// Activity終了
				finish();
			};
		});
		btnlayout.setGravity(Gravity.CENTER);
		btn2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0F));
		btnlayout.addView(btn2);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = width;
		// Only the width is changed; the height keeps whatever value the window attributes already
		// held.
		getWindow().setAttributes(params);
		
	    // キーガードを解除設定の取得
	    mbKeyguardLock = intent.getBooleanExtra("KeyguardLock", false);
	    if( mbKeyguardLock ) 
	    {
	    	// キーガードを解除
		    KeyguardManager keyman = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		    // The lock is created only when the extra is true, which is why onResume and onStop
		    // check mbKeyguardLock before using it.
		    mKeyguardLock = keyman.newKeyguardLock(TAG);
	    }
	}
	
	/**
	 * 再開イベント
	 * 表示->非表示->表示でCallされる
	 */
    @Override
    protected void onResume() {
        super.onResume();
        
        if( mbKeyguardLock )
        {
        	// キーガードを解除
        	getWindow().addFlags( FLAG_DISMISS_KEYGUARD );
			// The keyguard is disabled on every resume and re-enabled in onStop, so leaving the
			// dialog brings the lock screen back.
			mKeyguardLock.disableKeyguard();
        }
    }

	/**
	 * 停止イベント
	 */
    @Override
    protected void onStop() {
        super.onStop();
        
        if( mbKeyguardLock )
        {
        	// キーガード解除を戻す
        	getWindow().clearFlags( FLAG_DISMISS_KEYGUARD );
	        mKeyguardLock.reenableKeyguard();
        }
    }
}
