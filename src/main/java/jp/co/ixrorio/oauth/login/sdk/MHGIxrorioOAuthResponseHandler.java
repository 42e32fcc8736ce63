/*
 * Callback that receives the login result text plus the token and user fields collected.
 */
package jp.co.ixrorio.oauth.login.sdk;

/**
*
* コールバックハンドラ
*
*/

public interface MHGIxrorioOAuthResponseHandler 
{
	public void responseLogin(String result, String access_token, String displayName, String nhnNo, String accid, String ticket);	
}
