package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.MetaDataProxy;

/**
 * 初回起動の計測<br/>
 * 初回起動時（または設定で強制された時）に計測サーバーのページをブラウザで開きます。
 */
public class TrackVirgin {

  /** 初回起動済みを記録するプリファレンスキー */
  private static final String LAUNCHED = "launched";

  /**
   * 設定でブラウザ起動が強制されているかを返します。
   * @param context コンテキスト
   * @return 強制されていればtrue
   */
  public static boolean isOpenBrowserByForce(Context context) {
    return MetaDataProxy.getBoolean(context, MetaData.openBrowserByForce, false);
  }

  /**
   * ブラウザを開きます。
   * @param context コンテキスト
   * @param redirectUrl 移動先URL（無ければnull）
   */
  public void openBrowserByForce(Context context, String redirectUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(SysaVikConnector.getBrowserUrl(context, redirectUrl)));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * 初回起動時のみブラウザを開きます。
   * @param context コンテキスト
   * @param redirectUrl 移動先URL（無ければnull）
   * @param app アプリと端末の情報
   * @return ブラウザを開いたらtrue
   */
  public boolean openBrowser(Context context, String redirectUrl, Application app) {
    if (MetaDataProxy.getPreferences(context).getBoolean(LAUNCHED, false)) {
      return false;
    }
    MetaDataProxy.getPreferences(context).edit().putBoolean(LAUNCHED, true).commit();
    openBrowserByForce(context, redirectUrl);
    return true;
  }
}
