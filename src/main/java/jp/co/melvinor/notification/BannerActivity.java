/*
 * Shows an incoming push message as a white strip across the top of the screen, then closes itself
 * after three seconds. onCreate builds the view from the "message" extra, sizes the window to the
 * screen width and 120 pixels, and schedules finish() on a Handler. When the "KeyguardLock" extra
 * is true, onResume lifts the lock screen and onStop restores it, so the two calls stay paired. A
 * tap that starts and ends inside the window goes to onClick, which opens UnityPlayerProxyActivity
 * and finishes.
 */
package jp.co.melvinor.notification;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.dalbenia.player.UnityPlayerProxyActivity;

/**
 * 通知メッセージ（バナー）表示アクティビティ
 */
public class BannerActivity extends Activity {
	
	//---------------------------------------------------------------------
	// 非公開フィールド
	//---------------------------------------------------------------------
	
	/// LOG_TAG
	private static final String TAG					= "BannerActivity";
	/// バナータッチフラグ
	boolean bTouchFlag_;
	/// パワーマネージャ用フラグ
	private final int FLAG_DISMISS_KEYGUARD		= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	/// Handler
	private Handler mHandler						= new Handler();
	/// RunnableDismiss
	private Runnable mRunDismiss;
	/// KeyguardLockDisable参照
	private boolean mbKeyguardLock;
	/// KeyguardLock
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	/**
	 * 生成イベント
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources res = getResources();
		// タイトルバーに表示したい画像の指定
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// The icon is looked up by name at run time, so a drawable named app_icon must exist in
		// this package; requestWindowFeature above must run before setContentView, which Android
		// requires.
		getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON,
		 	res.getIdentifier("app_icon", "drawable", getPackageName()) );
        // バナーサイズを求める
		DisplayMetrics outMetrics = res.getDisplayMetrics();
		// Full screen width in pixels, used below so the banner spans the whole display.
		int width = outMetrics.widthPixels;
		// バナーレイアウトの設定
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);

		// 引数からタイトル設定
	    Intent intent = getIntent();
		// The text comes from the "message" extra that UnityPluginGCMIntentService puts on the
		// intent when it starts this activity.
		String title = intent.getStringExtra("message");

		// テキストをセットする
		TextView txt = new TextView(this);
		txt.setText(title);
		txt.setTextSize(20);
		txt.setTextColor(Color.BLACK);
		txt.setGravity(Gravity.CENTER);
		layout.addView(txt);

		// バナー座標指定＆サイズ指定
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    // Pins the window to the top edge; the height is a raw pixel count, not scaled by density,
	    // so on a 3x density screen 120 pixels is about 40 dp.
	    params.gravity = Gravity.TOP;
	    params.width = width;
	    params.height = 120;	// 固定値
	    getWindow().setAttributes(params);
	    
	    // runnableオブジェクトを作成する
	    mRunDismiss = new Runnable() {
	    	// スレットの具体処理
	    	public void run() {
	    		// Runs on the main thread 3000 ms after onCreate unless the activity has already
	    		// been finished by a tap.
	    		finish();
	    	}
	    };
		// 3000ミリ秒後に実行
	    mHandler.postDelayed(mRunDismiss, 3000);
	    // キーガードを解除設定の取得
	    mbKeyguardLock = intent.getBooleanExtra("KeyguardLock", false);
	    if( mbKeyguardLock ) 
	    {
	    	// キーガードを解除
		    KeyguardManager keyman = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		    // The lock is created only when the flag is set, so every later use is guarded by
		    // mbKeyguardLock.
		    mKeyguardLock = keyman.newKeyguardLock(TAG);
	    }
	}
	
	/**
	 * 再開イベント
	 */
    @Override
    protected void onResume() {
        super.onResume();
        
        if( mbKeyguardLock )
        {
        	// キーガードを解除
        	getWindow().addFlags( FLAG_DISMISS_KEYGUARD );
			// Each onResume disables the keyguard and the matching onStop re-enables it, so the
			// lock screen returns once the banner leaves view.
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

	//-------------------------------------------------------------------------
	// タッチ操作
	//-------------------------------------------------------------------------
    
    //----------------------------------------------------------------------
    // 内部関数
    //----------------------------------------------------------------------
	
	/**
	 * タッチ座標の矩形チェック
	 * @param event　Up/Down時のタッチイベント
	 * @return true/false　矩形内ならtrue / 矩形外ならfalse
	 */
	private boolean checkRect(MotionEvent event)
	{
		// 状態チェック
		boolean ret = false;
		// 画面配置を調べる
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Up/Down位置が矩形内か？チェック
		if(  (params.x < event.getX()) && (event.getX() < params.x + params.width)
		   &&(params.y < event.getY()) && (event.getY() < params.y + params.height) )
		{
			// Bounds are strict: with x=0, width=1080, y=0 and height=120, a touch at (500, 60) is
			// inside, but one at x=0 or y=120 is not.
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 画面タッチイベント.
	 * @param event　タッチイベント
	 * @return false:戻り値を判定しない / true:うまく実行できた
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 戻り値
        boolean ret = false;
        // タッチ状態による分岐
        switch (event.getAction()) 
        {
        	// Touch Down
	        case MotionEvent.ACTION_DOWN:
	        	// A press counts only when it lands inside the bounds; bTouchFlag_ then marks a
	        	// tap as in progress.
	        	if( checkRect(event) )
	        	{
	        		// 画面をタッチのtrue判定
	            	bTouchFlag_ = true;
		            ret = true;
	        	}
	            break;
	        // Touch Up
	        case MotionEvent.ACTION_UP:
	        	// A release opens the app only if a press is still in progress and the finger is
	        	// still inside; the flag is cleared either way so the next tap starts fresh.
	        	if( bTouchFlag_ )
	        	{
		        	if( checkRect(event) )
		        	{
		        		// 矩形の中ならクリックイベント
		        		onClick(null);
			            ret = true;
		        	}
	        		bTouchFlag_ = false;
	        	}
	            break;
	        // 画面上をTouch Down中の移動イベント
	        case MotionEvent.ACTION_MOVE:
	        	if( bTouchFlag_ )
	        	{
		        	if( checkRect(event) )
		        	{
			            ret = true;
		        	}
		        	else {
		        		// Dragging outside the bounds cancels the tap, so a later release back
		        		// inside does nothing.
		        		bTouchFlag_ = false;
		        	}
	        	}
	        	break;
        }
        // True only for events that belong to a tap inside the banner.
        return ret;
    }
    
	/**
	 * クリック時の処理
	 * @param v
	 */
	public void onClick(View v) {
		// クラスの指定
		Intent notificationIntent = new Intent(this, UnityPlayerProxyActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every launch of
		// UnityPlayerProxyActivity.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent,	PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			// If the PendingIntent has been cancelled, the error is only printed and the banner
			// still closes.
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		
		// Activity終了
		finish();
	}
}
