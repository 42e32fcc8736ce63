/*
 * Walks the login screen through sign-in against a local sign-in server and checks the single
 * answer sent to the game object named in KPStartup. openLogin starts the SDK as the game script
 * does and builds the web activity from the intent it starts. signIn plays the user's part by
 * requesting the loaded page and reading the redirect. Each test then feeds that redirect to the
 * WebView client, and answer() waits for the background exchange before reading the game's
 * messages.
 */
package jp.co.ixrorio.oauth.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityLog;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jp.co.ixrorio.oauth.login.sdk.impl.IxrorioOAuthWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyIxrorioOAuthTest {
    private Activity game;

    @Before
    public void start() throws Exception {
        SignInServer.start();
        game = UnityLog.startPlayer();
    }

    /** Opens the login screen as the game's script does, and runs it as Android would. */
    private Activity openLogin(int env) {
        ProxyIxrorioOAuth.KPStartup(env, "client7", "secret7", "Login");
        ProxyIxrorioOAuth.HGLShowHGLoginView();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Environment 0 is expected to reach the screen as ALPHA and the others as REAL; the tests
        // pass NetworkEnvType ordinals.
        assertEquals(env == 0 ? "ALPHA" : "REAL", intent.getStringExtra("NetworkEnvType"));
        return Robolectric.buildActivity(IxrorioOAuthWebActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity login) {
        // The WebView is found by the view tag the login screen gives it.
        return (WebView) login.getWindow().getDecorView().findViewWithTag("nomadBaseWebView");
    }

    /** The user signs in on the page that the WebView loaded; gives the server's redirect. */
    private static String signIn(String page, String login) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page + "&login=" + login).openConnection();
        // Redirects are not followed, so the 302's Location, the callback carrying the code, can
        // be handed to the WebView client as a browser would.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The game's one answer, once every exchange that the screen started has ended. */
    private static String answer() throws InterruptedException {
        CountDownLatch exchangesDone = new CountDownLatch(1);
        // A serial executor runs tasks in order, so the latch opens only after the exchange the
        // page queued has finished; 10 seconds bounds the wait.
        AsyncTask.SERIAL_EXECUTOR.execute(exchangesDone::countDown);
        assertTrue(exchangesDone.await(10, TimeUnit.SECONDS));
        List<String> messages = UnityLog.messages();
        // Exactly one message is expected; a second answer or none fails here, listing the
        // messages.
        assertEquals(messages.toString(), 1, messages.size());
        return messages.get(0);
    }

    @Test
    public void signInRedirectGivesYesWithTheAccount() throws Exception {
        Activity login = openLogin(NetworkEnvType.REAL.ordinal());
        String page = shadowOf(webView(login)).getLastLoadedUrl();
        assertEquals("https://oauth.ixrorio.co.jp/oauth2/authorize.nhn?response_type=code&client_id=client7&scope=r_profile", page);
        String callback = signIn(page, "taro");
        assertTrue(callback, callback.startsWith("https://oauth.ixrorio.co.jp/oauth2/redirect.nhn?code="));
        WebViewClient client = shadowOf(webView(login)).getWebViewClient();
        // Both callbacks are made, as a WebView would make them on a redirect, yet answer() still
        // requires a single answer.
        client.shouldOverrideUrlLoading(webView(login), callback);
        client.onPageFinished(webView(login), callback);
        String answer = answer();
        // A YES answer carries an acc-prefixed number, a lowercase hex string, android and the
        // login name given at sign-in.
        assertTrue(answer, answer.matches("Login\\.HGL_DidFinishedHGLogin\\(YES,acc\\d+,[0-9a-f]+,android,taro\\)"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void codeTheServerRefusesGivesNo() throws Exception {
        Activity login = openLogin(NetworkEnvType.ALPHA.ordinal());
        String page = shadowOf(webView(login)).getLastLoadedUrl();
        assertTrue(page.startsWith("https://alpha-oauth.ixrorio.co.jp/oauth2/authorize.nhn?response_type=code&client_id=client7"));
        String callback = signIn(page, "hanako");
        // The trailing 0 changes the code so the server refuses it, giving NO with null fields.
        shadowOf(webView(login)).getWebViewClient().onPageFinished(webView(login), callback + "0");
        assertEquals("Login.HGL_DidFinishedHGLogin(NO,null,null,android,null)", answer());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedExchangeGivesNo() throws Exception {
        Activity login = openLogin(NetworkEnvType.REAL.ordinal());
        String callback = signIn(shadowOf(webView(login)).getLastLoadedUrl(), "jiro");
        // From here the device trusts no server, so the token exchange's connection fails.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustingNone = SSLContext.getInstance("TLS");
        // An empty trust manager array leaves the context with no certificate it accepts.
        trustingNone.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNone.getSocketFactory());
        try {
            shadowOf(webView(login)).getWebViewClient().onPageFinished(webView(login), callback);
            assertEquals("Login.HGL_DidFinishedHGLogin(NO,null,null,android,null)", answer());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void closeButtonGivesNoAndClosesTheScreen() {
        Activity login = openLogin(NetworkEnvType.REAL.ordinal());
        login.getWindow().getDecorView().findViewWithTag("ixrorio.oauth.topbar.close.btn").performClick();
        // Closing answers at once, with an empty last field rather than null, so no wait on the
        // executor is needed.
        assertEquals("Login.HGL_DidFinishedHGLogin(NO,null,null,android,)", UnityLog.messages().get(0));
        assertTrue(login.isFinishing());
    }
}
