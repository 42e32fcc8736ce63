/*
 * Public entry point for tracking calls. Each call wraps its Rest request in a Request and passes
 * it to send. send runs the request on a new thread and logs any failure, so callers get neither a
 * result nor an exception. track is the only call that sets up Logger and rebuilds the Application
 * snapshot; the other calls use the cached snapshot, or build it on first use.
 */
package jp.sysavik.tracking.android;

import android.content.Context;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * 広告効果測定のコネクタ<br/>
 * 送信は呼び出し元のスレッドを止めないよう、別スレッドで行います。
 */
public final class SysaVikConnector {

  private SysaVikConnector() {
  }

  /**
   * アプリ起動計測（イベント計測の前に必須）
   * @param context コンテキスト
   */
  public static void track(final Context context) {
    Logger.setup(context);
    send(context, "アプリ起動に失敗しました", new Request() {
      public void run(Rest rest) throws Exception {
        Application app = Application.generate(context);
        // Opens the browser only while the first-launch flag is unset, and does so before the
        // launch is posted.
        new TrackVirgin().openBrowser(context, null, app);
        rest.track();
      }
    });
  }

  public static void event(Context context, final String eventCode, final String memberId) {
    send(context, "eventのデータ送信が失敗しました", new Request() {
      public void run(Rest rest) throws Exception {
        rest.event(eventCode, memberId);
      }
    });
  }

  /**
   * add, change and remove differ only in the action string, which becomes part of the server
   * path.
   */
  public static void addCourse(Context context, String courseCode, String memberId) {
    course(context, "add", courseCode, memberId);
  }

  public static void changeCourse(Context context, String courseCode, String memberId) {
    course(context, "change", courseCode, memberId);
  }

  public static void removeCourse(Context context, String courseCode, String memberId) {
    course(context, "remove", courseCode, memberId);
  }

  /**
   * ブラウザ起動用URL取得
   * @param context コンテキスト
   * @param redirectUrl 移動先URL（無ければnull）
   * @return ブラウザ起動用URL
   */
  public static String getBrowserUrl(Context context, String redirectUrl) {
    // Starts from the shared server URL, so the result carries the access code and device ID. It
    // then adds the package name and, if a redirect URL is given, that URL encoded.
    String url = Rest.url(context, "browser") + "&pkg=" + Rest.encode(context.getPackageName());
    return redirectUrl == null ? url : url + "&redirect=" + Rest.encode(redirectUrl);
  }

  private static void course(Context context, final String action, final String courseCode,
      final String memberId) {
    send(context, action + "Courseのデータ送信が失敗しました", new Request() {
      public void run(Rest rest) throws Exception {
        rest.course(action, courseCode, memberId);
      }
    });
  }

  private interface Request {
    void run(Rest rest) throws Exception;
  }

  /**
   * Each call starts its own thread, so sends have no fixed order among themselves. A failure,
   * including a non-200 status, is only logged with the given message.
   */
  private static void send(final Context context, final String failure, final Request request) {
    new Thread(new Runnable() {
      public void run() {
        try {
          request.run(new Rest(context));
        } catch (Exception e) {
          Logger.error(Service.name.getText() + " Track", failure, e);
        }
      }
    }).start();
  }
}
