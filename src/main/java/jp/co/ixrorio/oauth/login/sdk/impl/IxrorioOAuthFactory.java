package jp.co.ixrorio.oauth.login.sdk.impl;

import android.util.Log;

import jp.co.ixrorio.oauth.login.sdk.IxrorioOAuth;
import jp.co.ixrorio.oauth.login.sdk.MHGIxrorioOAuthResponseHandler;

public class IxrorioOAuthFactory {
    public static final String TAG = "IxrorioOAuthFactory";

    /**
     * IxrorioOAuthのファクトリ
     *
     * @param env            set http url's
     * @param client_id      your clientid
     * @param client_secret  your client secret
     * @param responseHandler 返り値オブジェクト
     * @return IxrorioOAuth instance
     */
    public static IxrorioOAuth newInstance(int env,
            String client_id, String client_secret, MHGIxrorioOAuthResponseHandler responseHandler) {
        IxrorioOAuthImpl mobileIxrorioOAuth = null;
        try {
            mobileIxrorioOAuth = new IxrorioOAuthImpl(env, client_id, client_secret, responseHandler);
        } catch (Exception ex) {
            Log.e(TAG, "IxrorioOAuth#newInstance", ex);
        }

        return mobileIxrorioOAuth;
    }
}
