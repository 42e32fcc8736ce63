/*
 * Holds the Unity GameObject name passed to NotificationServicesPlugin.Init and sends each
 * callback to it through UnityPlayer.UnitySendMessage, where the callback string names the method
 * Unity invokes and the message is its single string argument.
 */
package jp.co.melvinor.notification;

import com.unity3d.player.UnityPlayer;

/**
 * 管理クラスからのインターフェース.
 */
class NotificationServicesPluginInterface {
	
	//---------------------------------------------------------------------
	// 非公開フィールド
	//---------------------------------------------------------------------
	
    private String mGameObject;	///< Unityで利用しているGameObject
    
    //---------------------------------------------------------------------
    // コンストラクタ
    //---------------------------------------------------------------------
    
    /**
     * コンストラクタ.
     * @param gameObject
     */
    public NotificationServicesPluginInterface(String gameObject){
        mGameObject = gameObject;
    }
    
    //---------------------------------------------------------------------
    // 公開関数
    //---------------------------------------------------------------------
    
    /**
     * Unityへ通知.
     * @param callback コールバック名
     * @param message 通知内容
     */
    public void notify(String callback, String message){
    	// The plugin sends onRegistered, onUnregistered, onError, onRecoverableError and
    	// onMessage, so the Unity object needs methods with those names.
    	UnityPlayer.UnitySendMessage(mGameObject, callback, message);
    }
}
