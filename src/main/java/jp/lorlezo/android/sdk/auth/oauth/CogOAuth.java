/*
 * Declares a login entry point that takes the calling Activity and returns a Boolean result.
 */
package jp.lorlezo.android.sdk.auth.oauth;

import android.app.Activity;

public interface CogOAuth {
	Boolean login(final Activity activity);
}
