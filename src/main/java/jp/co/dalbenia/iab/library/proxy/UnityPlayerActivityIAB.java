package jp.co.dalbenia.iab.library.proxy;

import com.unity3d.player.UnityPlayerActivity;

/**
 * A UnityPlayerActivity proxy class that controls inAppBilling class
 *
 */
public class UnityPlayerActivityIAB extends UnityPlayerActivity{
	private static final String TAG = "UnityPlayerActivityIAB";
	
	@Override
	public void onDestroy() 
	{
		// Releases the billing singleton before the Unity activity is torn down.
		UnityProxyDalbeniaIAB.Destroy();
		super.onDestroy();
	}
}
