/*
 * Forwards WebView page events to a Unity game object through UnityPlayer.UnitySendMessage. Page
 * start, page finish and load errors each call a fixed method name on the object named at
 * construction, and call serves as a JavaScript bridge method. The URL of the last finished page
 * is kept for getUrl until resetUrl clears it.
 */
package net.talveren.unitywebview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/**
 * WebViewClient<br/>
 *
 */
class WebViewClientLinkSet extends WebViewClient {

  /** Unity側ゲームオブジェクト */
  private String mGameObject;

  /** URL */
  private String mUrl = "";

  /**
   * コンストラクタ
   * @param gameObject Unity側のゲームオブジェクト名
   */
  public WebViewClientLinkSet(final String gameObject) {
    this.mGameObject = gameObject;
  }

  /**
   * 呼び出し
   * @param message Unity側へ送るメッセージ
   */
  @JavascriptInterface
  public void call(final String message) {
    UnityPlayer.UnitySendMessage(this.mGameObject, "Call", message);
  }

  @Override
  public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
    super.onPageStarted(webView, url, favicon);
    UnityPlayer.UnitySendMessage(this.mGameObject, "CallPageStarted", url);
  }

  @Override
  public void onPageFinished(final WebView webView, final String url) {
    super.onPageFinished(webView, url);
    // Set only when a page finishes, so getUrl returns "" until a load completes.
    this.mUrl = url;
    UnityPlayer.UnitySendMessage(this.mGameObject, "CallPageFinished", url);
  }

  @Override
  public void onReceivedError(final WebView v, final int errorCode, final String description,
      final String failingUrl) {
    v.setBackgroundColor(Color.WHITE);
    // The white background is set before Unity is told; the error code is sent as decimal text, so
    // -2 becomes "-2".
    UnityPlayer.UnitySendMessage(this.mGameObject, "CallReceivedError", String.valueOf(errorCode));
  }

  /**
   * URLを取得します。
   * @return URL
   */
  public String getUrl() {
    return this.mUrl;
  }

  /**
   * URLを初期化します。
   */
  public void resetUrl() {
    this.mUrl = "";
  }

}
