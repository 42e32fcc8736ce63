/*
 * Runs a browser-based authorization-code login in a WebView and reports the result through the
 * handler held in IxrorioOAuthContainer. onCreate reads credentials and environment from the
 * Intent and picks endpoints, onResume opens the authorize page, and the WebView client checks
 * each URL for the callback address. On the first callback it takes the code query value and
 * starts a background task that posts it to the token endpoint, then fetches the welcome endpoint
 * with the token to fill displayName, accid, id and ticket. Results reach the handler on the UI
 * thread, and the screen then finishes; checkOAuth stops further page loads once the callback is
 * seen.
 */
package jp.co.ixrorio.oauth.login.sdk.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class IxrorioOAuthWebActivity extends Activity {

    private static final String TAG = IxrorioOAuthWebActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Endpoint fields default to the REAL hosts; onCreate rewrites them for ALPHA before onResume
     * first uses them.
     */
    private String IXRORIO_WELCOME_URL = "https://oauth.ixrorio.co.jp/oauth2/welcome.nhn?";
    private String IXRORIO_CALLBACK_URL = "https://oauth.ixrorio.co.jp/oauth2/redirect.nhn";
    private String IXRORIO_ACCESS_TOKEN = "https://oauth.ixrorio.co.jp/oauth2/accesstoken.nhn";
    private String IXRORIO_OPEN_URL = "https://oauth.ixrorio.co.jp/oauth2/authorize.nhn?response_type=code&client_id=";
    private String client_id;
    private String client_secret;
    private Activity activity;
    private View layout = null;
    private Dialog popupDialog = null;
    /**
     * Set once the callback URL is seen; from then on IxrorioOAuthUrl refuses every navigation and
     * the token exchange cannot start a second time.
     */
    private boolean checkOAuth = false;
    /**
     * Filled from the welcome response; they stay null when that request fails or omits a key, and
     * are passed as they are to the handler.
     */
    private String accid = null;
    private String nhnNo = null;
    private String displayName = null;
    private String ticket = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity         = this;
        // The layout is looked up by name at run time, so the host app must ship a layout called
        // ixrorio_oauth_web containing views tagged for the web view and the close button.
        layout           = getLayoutInflater().inflate(getResources().getIdentifier("ixrorio_oauth_web", "layout", getPackageName()), null);
        
        setContentView(layout);
        // Must happen before onResume, which loads the first page into this WebView.
        setWebView(layout);

        /**
         * Intent Data Check
         */
        if(getIntent() != null && getIntent().getExtras() != null){
            // Credentials arrive as extras set by IxrorioOAuthImpl.login; an environment name of
            // "ALPHA", in any letter case, switches the endpoints below, and any other name keeps
            // the defaults.
            client_id       = getIntent().getExtras().getString("client_id");
            client_secret   = getIntent().getExtras().getString("client_secret");
            
            //TODO hgl 現状alpha real以外は存在しない
            // ex. beta, dev
            if(getIntent().getExtras().getString("NetworkEnvType").equalsIgnoreCase("ALPHA")){
            	//alpha環境使う
            	IXRORIO_WELCOME_URL = "https://alpha-oauth.ixrorio.co.jp/oauth2/welcome.nhn?";
            	IXRORIO_CALLBACK_URL = "https://oauth.ixrorio.co.jp/oauth2/redirect.nhn";
            	IXRORIO_ACCESS_TOKEN = "https://alpha-oauth.ixrorio.co.jp/oauth2/accesstoken.nhn";
            	IXRORIO_OPEN_URL = "https://alpha-oauth.ixrorio.co.jp/oauth2/authorize.nhn?response_type=code&client_id=";
            }
        }

        // Found by tag; if the layout lacks it, no close listener is attached here.
        View closeButton = layout.findViewWithTag("ixrorio.oauth.topbar.close.btn");
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // mGameと連結してエラーを返す
				    IxrorioOAuthImpl hgOAuthImple = IxrorioOAuthContainer.getInstance().getMobileIxrorioOAuth();
				    // Closing reports result "close" with empty token and name and null ids, so
				    // the Unity bridge sends NO.
				    hgOAuthImple.getResponseHandler().responseLogin("close", "", "", null, null, null);
                    IxrorioOAuthWebActivity.this.finish();
				}
			});
        }
    }
    
    /**
     * Finishes without calling the response handler, unlike the tagged close button's listener.
     */
    public void onClickClose(View appview){
        finish();
    }
    
    //-------------------------------------------------------
    // Web View
    //-------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(View layout){
        webView = (WebView)layout.findViewWithTag("nomadBaseWebView");
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the login pages, and LOAD_NO_CACHE makes each attempt fetch
        // pages from the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomChromeClient());
        
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing every cookie means each login starts without a session left from an earlier
        // one.
        cookieManager.removeAllCookie();
    }

    protected class CustomWebViewClient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            Log.d(TAG , "========== onPageFinished : " + url);
            // Finished pages are checked too, so a callback reached without passing through
            // shouldOverrideUrlLoading is still caught; checkOAuth keeps the exchange to one run.
            IxrorioOAuthUrl(url);
            super.onPageFinished(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG , "========== onPageStarted : " + url);
            super.onPageStarted(view, url, favicon);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG , "========== shouldOverrideUrlLoading : " + url);
            // Returning true always stops the WebView's own load; the URL is loaded manually only
            // when IxrorioOAuthUrl allows it, so once checkOAuth is set the page no longer
            // changes.
            if (IxrorioOAuthUrl(url)) {
                view.loadUrl(url);
            }
            return true;
        }
        
        /**
         * Returns whether a URL may load. The first URL starting with IXRORIO_CALLBACK_URL sets
         * checkOAuth, starts the token exchange and returns false; other URLs load only while
         * checkOAuth is false.
         */
        public boolean IxrorioOAuthUrl(String url) {
            boolean bLoadURL = true;
            if (!checkOAuth && url.startsWith(IXRORIO_CALLBACK_URL)) {
                // Code is null when the query lacks it; URLEncoder then throws inside the
                // background task, which reports a "failed, ..." result.
                String code = Uri.parse(url).getQueryParameter("code");
                
                // Set before the request starts so a second hook seeing the same URL does nothing.
                checkOAuth = true;
                sendingPostRequest(IXRORIO_ACCESS_TOKEN, code, client_id, client_secret, IXRORIO_CALLBACK_URL);
                bLoadURL = false;
            } else {
                bLoadURL = !checkOAuth;
            }
            return bLoadURL;
        }
    }
    protected class CustomChromeClient extends WebChromeClient{

        /**
         * Shows page confirm prompts as a native dialog that back or outside taps cannot close, so
         * it is answered only through OK or Cancel; returning true tells the WebView the prompt is
         * handled.
         */
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("お知らせ")
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
              });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();                            
                }
            });
            alert.setCancelable(false);
            alert.create();
            // Kept so onPause can dismiss it.
            popupDialog = alert.show();
            return true;
        }


        /**
         * Same as onJsConfirm but with only an OK button, which confirms the alert.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("お知らせ")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      result.confirm();
                  }
            });
          alert.setCancelable(false);
          alert.create();
          popupDialog = alert.show();
          return true;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Closes a page dialog that is still open when the activity pauses.
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        String url = IXRORIO_OPEN_URL + client_id + "&scope=r_profile";
        // Loads the authorize page only while the WebView has no URL yet, so returning from the
        // background keeps the current page; e.g. client_id "abc" gives the open URL followed by
        // "abc&scope=r_profile".
        if (webView.getUrl() == null) {
            webView.loadUrl(url);
        }
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView; the field is set to null afterwards, so nothing may use it after
        // onDestroy.
        webView.clearView();
        webView.destroy();
        webView = null;
    }
    
    //-------------------------------------------------------
    // web通信
    //-------------------------------------------------------
    private void sendingPostRequest(final String domain_url, final String code, 
    								final String client_id, final String client_secret,
    								final String redirect_uri){
        
        // Runs on a background thread because it does network I/O; resultIxrorioOAuth is called
        // from here too, so its welcome request is also off the UI thread.
        new AsyncTask<Object,Void,Void>() {

            protected Void doInBackground(Object... params){
                try{
                    // Builds a form body such as
                    // grant_type=authorization_code&client_id=...&client_secret=...&code=...&redirect_uri=...,
                    // each name and value URL-encoded in UTF-8.
                    String data = URLEncoder.encode("grant_type", "UTF-8")
                          + "=" + URLEncoder.encode("authorization_code", "UTF-8");

                    data += "&" + URLEncoder.encode("client_id", "UTF-8") + "=" + URLEncoder.encode(client_id, "UTF-8");
                    data += "&" + URLEncoder.encode("client_secret", "UTF-8") + "=" + URLEncoder.encode(client_secret, "UTF-8");
                    data += "&" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8");
                    data += "&" + URLEncoder.encode("redirect_uri", "UTF-8") + "=" + URLEncoder.encode(redirect_uri, "UTF-8");

                    URL url                 = new URL(domain_url);
                    HttpURLConnection term  = (HttpURLConnection) url.openConnection(); 
                    term.setRequestMethod("POST");
                    term.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=\"utf-8\"");
                    term.setDoOutput(true);

                    OutputStream wstream = term.getOutputStream();
                    wstream.write(data.getBytes());
                    wstream.flush();
                    wstream.close();

                    int responseCode = term.getResponseCode();
                    // Only HTTP 200 is parsed for access_token; any other status reports e.g.
                    // "failed, code : 401" with an empty token, and any exception reports "failed,
                    // " plus the exception text.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = term.getInputStream();
                        JSONObject json = new JSONObject(convertStreamToString(is));
                        String access_token = (String) json.get("access_token");
                        checkOAuth = true;
                        
                        term.disconnect();
                        resultIxrorioOAuth("success", access_token);
                    }
                    else {
                        term.disconnect();
                        resultIxrorioOAuth("failed, code : " + responseCode, "");
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    resultIxrorioOAuth("failed, " + ex, "");
                }
                return null;
            }
        }.execute();
    }
    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks; returns null for a null stream or on a
     * read error, and callers parse the result inside try blocks.
     */
    public String convertStreamToString(InputStream is) { 
        if (is != null) {
             Writer writer = new StringWriter();
             char[] buffer = new char[1024];
             try {
                  Reader reader = new BufferedReader(new InputStreamReader( is, "UTF-8"));
                  int n;
                  while ((n = reader.read(buffer)) != -1) { 
                       writer.write(buffer, 0, n);
                  }
                  return writer.toString();
             } catch (UnsupportedEncodingException e) {
            	 e.printStackTrace();
             } catch (IOException e) {
            	 e.printStackTrace();
             }
        }
        return null; 
    }
    /**
     * Called on the background thread. On success it fetches the welcome endpoint with the token
     * and copies displayName, accid, id (as nhnNo) and ticket from its JSON; a failed or non-200
     * request is only logged, so the handler still gets "success" with those fields null.
     */
    private void resultIxrorioOAuth(final String result, final String access_token){
        if(result.equals("success")){
            try{
                URL welcome_url = new URL(IXRORIO_WELCOME_URL + "oauth_token=" + access_token);
                HttpURLConnection http = (HttpURLConnection) welcome_url.openConnection();
                // Gives up connecting after 5000 ms, ending in the catch below.
                http.setConnectTimeout(5000);
                http.setDoInput(true);
                http.setRequestMethod("GET");
                http.connect();
                int responseCode = http.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = http.getInputStream();
                    JSONObject json = new JSONObject(convertStreamToString(is));
                    if (json.has("displayName")) {
                        displayName = (String) json.get("displayName");
                    }
                    if (json.has("accid")) {
                        accid = (String) json.get("accid");
                    }
                    if (json.has("id")) {
                        nhnNo = (String) json.get("id");
                    }
                    if (json.has("ticket")) {
                        ticket = (String) json.get("ticket");
                    }
                }
                http.disconnect();
            } catch(Exception ex){
                ex.printStackTrace();
            }
            // UI work is posted to the main thread because this method runs inside the background
            // task.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // An accid that is present but empty shows an explanatory dialog first and
                    // reports only after OK; a null or non-empty accid reports at once. Either way
                    // the screen then finishes.
                    if (accid != null && accid.length() == 0) {
                        AlertDialog.Builder builder = createDialog("PC版のプレイ記録がありません。",
                                "PC版ハンゲームで、このゲームをプレイした後にもう一度お試しください。");
                        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                IxrorioOAuthImpl hgOAuthImple = IxrorioOAuthContainer.getInstance().getMobileIxrorioOAuth();
                                hgOAuthImple.getResponseHandler().responseLogin(result, access_token, displayName, nhnNo, accid, ticket);
                                IxrorioOAuthWebActivity.this.activity.finish();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        IxrorioOAuthImpl hgOAuthImple = IxrorioOAuthContainer.getInstance().getMobileIxrorioOAuth();
                        hgOAuthImple.getResponseHandler().responseLogin(result, access_token, displayName, nhnNo, accid, ticket);
                        IxrorioOAuthWebActivity.this.activity.finish();
                    }
                }
            });
        }
        else{
            // Failures report the result text with an empty token; the user fields are still
            // unset, since the welcome request runs only on success.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // mGameと連結してエラーを返す
                    IxrorioOAuthImpl hgOAuthImple = IxrorioOAuthContainer.getInstance().getMobileIxrorioOAuth();
                    hgOAuthImple.getResponseHandler().responseLogin(result, access_token, displayName, nhnNo, accid, ticket);
                    IxrorioOAuthWebActivity.this.activity.finish();
                }
            });
        }
    }
    /**
     * Builds a dialog that back or outside taps cannot close, so it ends only through the button
     * the caller adds.
     */
    private AlertDialog.Builder createDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }
}
