/*
 * Callback for a finished login that receives the user's ID and name.
 */
package jp.lorlezo.android.sdk.auth.oauth;

public interface CogOAuthResponseHandler {

	public void responseLogin(String userId, String userName);
}
