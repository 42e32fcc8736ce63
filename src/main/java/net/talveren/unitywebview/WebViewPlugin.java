package net.talveren.unitywebview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

/**
 * Web view plug-in that the game's script creates.<br/>
 * Page events and the page's calls to Unity.call(message) reach the game object given to Init.
 */
public class WebViewPlugin {

  /** Web view on the Unity activity */
  private WebView mWebView;

  /**
   * Creates the web view over the Unity activity.
   * @param gameObject Unity側のゲームオブジェクト名
   */
  public void Init(final String gameObject) {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        mWebView = new WebView(activity);
        WebViewClientLinkSet client = new WebViewClientLinkSet(gameObject);
        mWebView.setWebViewClient(client);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(client, "Unity");
        activity.addContentView(mWebView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
    });
  }

  /**
   * Loads the page that the game gives.
   * @param url URL
   */
  public void LoadURL(final String url) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        mWebView.loadUrl(url);
      }
    });
  }
}
