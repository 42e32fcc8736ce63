/*
 * Stores the client credentials, environment number and response handler, and registers itself in
 * IxrorioOAuthContainer when constructed so the login screen can find the handler later. login
 * starts IxrorioOAuthWebActivity with the credentials and an environment name as Intent extras,
 * and returns false only when no activity can take that Intent.
 */
package jp.co.ixrorio.oauth.login.sdk.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import jp.co.ixrorio.oauth.login.sdk.IxrorioOAuth;
import jp.co.ixrorio.oauth.login.sdk.MHGIxrorioOAuthResponseHandler;
import jp.co.ixrorio.oauth.login.sdk.NetworkEnvType;

public class IxrorioOAuthImpl implements IxrorioOAuth {
    private MHGIxrorioOAuthResponseHandler responseHandler = null;
    private String client_id;
    private String client_secret;
    private int env;

    public IxrorioOAuthImpl(int env, String client_id,
            String client_secret, MHGIxrorioOAuthResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.env = env;
        // A later instance replaces this one in the container, so the newest handler receives the
        // results.
        IxrorioOAuthContainer.getInstance().setMobileIxrorioOAuth(this);
    }

    @Override
    public Boolean login(Activity activity) {
    	Intent intent = new Intent(activity.getApplicationContext(), IxrorioOAuthWebActivity.class);
        intent.putExtra("client_id", client_id);
        intent.putExtra("client_secret", client_secret);
        
        // 今のところalphaとreal対応
        if (this.env == NetworkEnvType.ALPHA.ordinal()) {
        	// env 0 maps to "ALPHA" and 1 to "REAL"; any other number adds no environment extra.
        	intent.putExtra("NetworkEnvType", "ALPHA");	
        }
        else if (this.env == NetworkEnvType.REAL.ordinal()) {
        	intent.putExtra("NetworkEnvType", "REAL");
        }
        
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public MHGIxrorioOAuthResponseHandler getResponseHandler() {
        return responseHandler;
    }

}
