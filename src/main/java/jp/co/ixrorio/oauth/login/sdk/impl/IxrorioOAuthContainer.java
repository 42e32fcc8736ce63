/*
 * Lazily created process-wide holder for the most recently constructed IxrorioOAuthImpl, which
 * registers itself here on construction; the login screen reads it back here to reach the response
 * handler.
 */
package jp.co.ixrorio.oauth.login.sdk.impl;

public class IxrorioOAuthContainer {
    private static IxrorioOAuthContainer instance = null;
    private IxrorioOAuthImpl mobileIxrorioOAuth;

    private IxrorioOAuthContainer() {
    }

    public static IxrorioOAuthContainer getInstance() {
        if (instance == null) {
            instance = new IxrorioOAuthContainer();
        }

        return instance;
    }

    public IxrorioOAuthImpl getMobileIxrorioOAuth() {
        return mobileIxrorioOAuth;
    }

    public void setMobileIxrorioOAuth(IxrorioOAuthImpl mobileIxrorioOAuth) {
        this.mobileIxrorioOAuth = mobileIxrorioOAuth;
    }
}
