/*
 * Brand constants for the tracker: each of the four values holds one fixed string (service name,
 * domain, metadata name, preference name), returned by getText.
 */
package jp.sysavik.tracking.android.bland;

/**
 * サービス情報クラス
 * 
 */
public enum Service {
    
  /**
   * サービス名
   */
  name("SysaVik"),
  
  /**
   * サービス先ドメイン
   */
  domain("log.tracking.example"),
  
  /**
   * メタデータ名
   */
  metaData("SYSAVIK"),
  
  /**
   * 共有プリファレンス
   */
  preference("TSAPAdSharedPreference");
  
  private String text = null;
  
  /**
   * コンストラクタ
   * @param txt 値
   */
  private Service(String txt) {
    this.text = txt;
  }
  
  public final String getText() {
    return text;
  }

}
