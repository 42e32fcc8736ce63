package jp.sysavik.tracking.android.code;

/**
 * SDKの設定名<br/>
 * 値はMetaDataProxyで保存され、無い場合はマニフェストのメタデータ（SYSAVIK_設定名）から読まれます。
 */
public enum MetaData {
  /** デバイスIDの種別 */
  deviceId,
  /** デバイスIDのハッシュ化フラグ */
  hash,
  /** アクセスコード */
  AccessCode,
  /** 初回起動に関わらずブラウザを開くフラグ */
  openBrowserByForce
}
