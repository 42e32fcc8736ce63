/*
 * Writes error logs under the caller's tag, putting the app package name stored by setup in
 * brackets before each message.
 */
package jp.sysavik.tracking.android.utils;

import android.content.Context;
import android.util.Log;

/**
 * ログ出力ユーティリティ
 */
public final class Logger {

  /** ログに添えるアプリのパッケージ名 */
  private static String packageName = "";

  private Logger() {
  }

  /**
   * ログに添えるアプリを設定します。
   * @param context コンテキスト
   */
  public static void setup(Context context) {
    // Until this runs, the prefix is empty brackets. The field is static, so the last setup wins.
    packageName = context.getPackageName();
  }

  public static void error(String tag, String message, Throwable e) {
    Log.e(tag, "[" + packageName + "] " + message, e);
  }
}
