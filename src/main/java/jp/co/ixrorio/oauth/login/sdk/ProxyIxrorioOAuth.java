/*
 * Static bridge called from Unity: KPStartup creates the login object, whose handler sends each
 * outcome as a comma-joined string to the named game object's HGL_DidFinishedHGLogin method. Call
 * KPStartup before HGLShowHGLoginView, and again after HGLShutdown.
 */
package jp.co.ixrorio.oauth.login.sdk;

import com.unity3d.player.UnityPlayer;

import jp.co.ixrorio.oauth.login.sdk.impl.IxrorioOAuthFactory;

public class ProxyIxrorioOAuth
{
	private static final String TAG = "ProxyKuronekoPayment";
	private static IxrorioOAuth mIxrorioOAuth = null;
	private static String mGameObject = "";
	
	// env はNetworkEnvType の列挙に乗っ取る
	public static void KPStartup(int env, String ClientID, String Secret, String GameObject) {
		mGameObject = GameObject;	
		
		mIxrorioOAuth = IxrorioOAuthFactory.newInstance(env, ClientID, Secret, 
		new MHGIxrorioOAuthResponseHandler()
		{
			@Override
			public void responseLogin(String result, String access_token,
					String displayName, String nhnNo, String accid, String ticket)
			{	
				String resultString = "NO";
				// YES needs result "success" and a non-empty accid; e.g. accid "42", ticket "t",
				// name "Ann" sends "YES,42,t,android,Ann", and null parts print as "null".
				if(result.equalsIgnoreCase("success") && accid != null && 0<accid.length())
				{
					resultString = "YES";
				}
				String responceString = resultString + "," + accid + "," + ticket + ",android," + displayName;
				UnityPlayer.UnitySendMessage(mGameObject, "HGL_DidFinishedHGLogin", responceString);
			}
		});
	}
	
	public static void HGLShowHGLoginView(){
		mIxrorioOAuth.login(UnityPlayer.currentActivity);
	}
	public static void HGLShutdown(){
		mIxrorioOAuth = null;
	}
}
