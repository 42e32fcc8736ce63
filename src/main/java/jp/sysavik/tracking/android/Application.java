/*
 * Collects package name, version name, device ID and its type, OS release and model into one
 * immutable snapshot, cached in a static field. generate always rebuilds and replaces the cache,
 * while get reuses it. Rest therefore sends whatever the last generate produced.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.sysavik.tracking.android.utils.SysaVikDevice;

/**
 * 計測で送るアプリと端末の情報
 */
public final class Application {

  /** 最後に集めた情報 */
  private static Application current = null;

  final String packageName;
  final String versionName;
  final String deviceId;
  final String deviceIdType;
  final String osVersion;
  final String model;

  private Application(Context context) {
    packageName = context.getPackageName();
    // If the package manager cannot find this package, the version is sent as an empty string
    // instead of failing.
    String version = "";
    try {
      version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      version = "";
    }
    versionName = version;
    deviceId = SysaVikDevice.getId(context);
    deviceIdType = SysaVikDevice.getDeviceIdType(context).getText();
    osVersion = Build.VERSION.RELEASE;
    model = Build.MODEL;
  }

  /**
   * アプリと端末の情報を集めます。
   * @param context コンテキスト
   * @return 集めた情報
   */
  public static synchronized Application generate(Context context) {
    current = new Application(context);
    return current;
  }

  /**
   * 最後に集めた情報を返します。無ければ集めます。
   */
  static synchronized Application get(Context context) {
    // Both methods lock the class, so two threads calling get on an empty cache build it only
    // once.
    return current != null ? current : generate(context);
  }
}
