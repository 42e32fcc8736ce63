/*
 * Reads and writes SDK settings keyed by MetaData names. Values written here go to a private
 * preferences file and take priority. Otherwise the manifest's application meta-data is read under
 * a prefixed name, and the caller supplies the final fallback. Every put commits synchronously
 * before it returns.
 */
package jp.sysavik.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;

/**
 * SDKの設定を読み書きするユーティリティ<br/>
 * 保存された値、マニフェストのメタデータ、呼び出し元の既定値の順に探します。
 */
public final class MetaDataProxy {

  private MetaDataProxy() {
  }

  /**
   * SDKの共有プリファレンスを返します。
   * @param context コンテキスト
   * @return 共有プリファレンス
   */
  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE);
  }

  public static void putString(Context context, MetaData key, String value) {
    getPreferences(context).edit().putString(key.name(), value).commit();
  }

  public static void putBoolean(Context context, MetaData key, boolean value) {
    getPreferences(context).edit().putBoolean(key.name(), value).commit();
  }

  public static String getString(Context context, MetaData key) {
    SharedPreferences sp = getPreferences(context);
    // Checking contains first means a stored value, even false, hides the manifest entry.
    if (sp.contains(key.name())) {
      return sp.getString(key.name(), null);
    }
    Bundle metaData = getMetaData(context);
    // Any meta-data type is accepted and turned into text, so a numeric access code comes back as
    // its decimal string.
    Object value = metaData == null ? null : metaData.get(metaDataName(key));
    return value == null ? null : value.toString();
  }

  public static boolean getBoolean(Context context, MetaData key, boolean defaultValue) {
    SharedPreferences sp = getPreferences(context);
    if (sp.contains(key.name())) {
      return sp.getBoolean(key.name(), defaultValue);
    }
    Bundle metaData = getMetaData(context);
    // Bundle.getBoolean returns the default both when the name is absent and when it holds a value
    // that is not boolean.
    return metaData == null ? defaultValue : metaData.getBoolean(metaDataName(key), defaultValue);
  }

  private static String metaDataName(MetaData key) {
    // The manifest name is the service's meta-data prefix, an underscore, and the enum constant's
    // name with its case kept.
    return Service.metaData.getText() + "_" + key.name();
  }

  private static Bundle getMetaData(Context context) {
    try {
      return context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package yields null, which both getters treat as no meta-data.
      return null;
    }
  }
}
