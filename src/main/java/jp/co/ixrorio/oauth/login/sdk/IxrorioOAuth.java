/*
 * Login entry contract: login takes the calling Activity and returns a Boolean result.
 */
package jp.co.ixrorio.oauth.login.sdk;

import android.app.Activity;

/**
*
* メインインターフェイス
*
*/
public interface IxrorioOAuth {
	public Boolean login(Activity activity);
}
