package jp.sysavik.tracking.android.unity;

import android.app.Activity;
import android.content.Intent;

import jp.sysavik.tracking.android.Application;
import jp.sysavik.tracking.android.Rest;
import jp.sysavik.tracking.android.SysaVikConnector;
import jp.sysavik.tracking.android.TrackVirgin;
import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.Logger;
import jp.sysavik.tracking.android.utils.MetaDataProxy;
import jp.sysavik.tracking.android.utils.SysaVikDevice;

/**
 * Unity用コネクタ<br/>
 * 
 */
public final class UnityConnector {
  
  /**
   * プライベートコンストラクタ
   */
  private UnityConnector() {
    // 処理無し
  }
  
  /**
   * 広告効果測定の初期化（必須）
   * @param activity アクティビティ
   * @param deviceId デバイスID
   * @param hash ハッシュ化フラグ
   */
  public static void init(Activity activity, String deviceId, String hash) {
    // The stored ID type is read back by SysaVikDevice.getDeviceIdType, where an absent or
    // unrecognised value falls back to IMEI.
    MetaDataProxy.putString(activity, MetaData.deviceId, deviceId);
    // Boolean.valueOf is true only for "true" in any letter case, so null or any other text stores
    // false and turns hashing off.
    MetaDataProxy.putBoolean(activity, MetaData.hash, Boolean.valueOf(hash));
  }
  
  /**
   * アプリ起動
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param redirectUrl 移動先URL
   */
  public static void track(final Activity activity, final String accessCode, final String redirectUrl) {
    // Stored first so that the tracking calls started below read this access code.
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    Logger.setup(activity);

    try {
      // Forced path: the browser opens on the calling thread, then a worker waits, brings the
      // Unity activity back and sends the track request.
      if(TrackVirgin.isOpenBrowserByForce(activity)) {
        new TrackVirgin().openBrowserByForce(activity, null);
        
        new Thread(new Runnable() {
          public void run() {
            try {
              sleep();
              backStartPage(activity);
              Application.generate(activity);

              Rest rest = new Rest(activity);
              rest.track();
              
            } catch(Exception e) {
              Logger.error(Service.name.getText() + " Track", "trackのデータ送信が失敗しました", e);
            }
          }
        }).start();
        
      } else {
        // The ID lookup, browser check and network call all run off the calling thread.
        new Thread(new Runnable() {
          public void run() {
            try {
              Application app = Application.generate(activity);
              TrackVirgin tv = new TrackVirgin();
              boolean isOpen = tv.openBrowser(activity, null, app);
              // The app is brought back to the front only when a browser actually opened, but the
              // track request below is sent either way.
              if (isOpen) {
                sleep();
                new Thread(new Runnable() {
                  public void run() {
                    backStartPage(activity);
                  }
                }).start();
              }
              Rest rest = new Rest(activity);
              rest.track();
            } catch(Exception e) {
              Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
            }
          }
        }).start();
      }
    } catch (Exception e) {
      // Only catches failures raised on the calling thread; failures inside the workers are logged
      // by their own catch blocks.
      Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
    }
  }

  /**
   * イベント計測<br/>
   * ※ 以下、注意事項
   * <ul>
   * <li>必ずイベント計測を行う前に、アプリ起動計測（SysaVikConnector）の処理を呼び出して下さい</li>
   * </ul>
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param eventCode イベントコード
   */
  public static void event(Activity activity, String accessCode, String eventCode) {
    event(activity, accessCode, eventCode, null);
  }

  /**
   * 拡張イベント計測<br/>
   * ※ 以下、注意事項
   * <ul>
   * <li>必ずイベント計測を行う前に、アプリ起動計測の処理を呼び出して下さい</li>
   * </ul>
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param eventCode イベントコード
   * @param memberId 会員ID
   */
  public static void event(Activity activity, String accessCode, String eventCode, String memberId) {
    // Each call overwrites the stored access code, so later requests use whichever code was passed
    // last.
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    SysaVikConnector.event(activity, eventCode, memberId);
  }
  
  /**
   * 定期購読イベント計測<br/>
   * ※ 以下、注意事項
   * <ul>
   * <li>必ずイベント計測を行う前に、アプリ起動計測の処理を呼び出して下さい</li>
   * </ul>
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param courseCode コースコード
   * @param memberId 会員ID
   */
  public static void addCourse(Activity activity, String accessCode, String courseCode, String memberId) {
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    SysaVikConnector.addCourse(activity, courseCode, memberId);
  }
  
  /**
   * 定期購読コース変更計測<br/>
   * ※ 以下、注意事項
   * <ul>
   * <li>必ずイベント計測を行う前に、アプリ起動計測処理を呼び出して下さい</li>
   * </ul>
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param courseCode コースコード
   * @param memberId 会員ID
   */
  public static void changeCourse(Activity activity, String accessCode, String courseCode, String memberId) {
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    SysaVikConnector.changeCourse(activity, courseCode, memberId);
  }

  /**
   * 定期購読解除計測<br/>
   * ※ 以下、注意事項
   * <ul>
   * <li>必ずイベント計測を行う前に、アプリ起動計測処理を呼び出して下さい</li>
   * </ul>
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @param courseCode コースコード
   * @param memberId 会員ID
   */
  public static void removeCourse(Activity activity, String accessCode, String courseCode, String memberId) {
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    SysaVikConnector.removeCourse(activity, courseCode, memberId);
  }
  
  /**
   * ブラウザ起動用URL取得
   * @param activity アクティビティ
   * @param accessCode アクセスコード
   * @return ブラウザ起動用URL
   */
  public static String getBrowserUrl(Activity activity, String accessCode) {
    MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
    return SysaVikConnector.getBrowserUrl(activity, null);
  }

  /**
   * デバイスID取得
   * @param activity アクティビティ
   * @return デバイスID
   */
  public static String getDeviceId(Activity activity) {
    return SysaVikDevice.getId(activity);
  }

  /**
   * Privateメソッド<br/>
   * 広告から本アプリに戻る時に、スプラッシュ画面に戻す
   * @param activity アクティビティ
   */
  private static void backStartPage(Activity activity) {
    Intent intent = new Intent();
    // Targets the Unity proxy activity by class name in this app's package; if the app does not
    // declare it, startActivity throws.
    intent.setClassName(activity.getApplicationContext().getPackageName(), 
        "com.unity3d.player.UnityPlayerProxyActivity");
    // Needed because the activity is started from the application context, not from an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.getApplicationContext().startActivity(intent);
  }
  
  /**
   * Privateメソッド<br/>
   * 軽く止める
   */
  private static void sleep() {
    try {
      // Fixed 700 ms pause; an interruption ends it early and is only printed.
      Thread.sleep(700);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
}
