/*
 * Sends tracking data to the measurement server by HTTP POST. Each public method gives a path and
 * a flat list of name/value pairs. post turns the pairs into a form-encoded body, and url adds the
 * access code and device ID as query parameters. Any status other than 200 becomes an IOException
 * for the caller.
 */
package jp.sysavik.tracking.android;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.MetaDataProxy;

/**
 * 計測サーバーのクライアント
 */
public class Rest {

  private final Context context;

  public Rest(Context context) {
    this.context = context;
  }

  /** アプリ起動を送ります。 */
  public void track() throws IOException {
    Application app = Application.get(context);
    post("track", "pkg", app.packageName, "ver", app.versionName, "idType", app.deviceIdType,
        "os", app.osVersion, "model", app.model);
  }

  /** イベントを送ります。 */
  public void event(String eventCode, String memberId) throws IOException {
    post("event", "event", eventCode, "member", memberId);
  }

  /** 定期購読の登録、変更、解除（action: add, change, remove）を送ります。 */
  public void course(String action, String courseCode, String memberId) throws IOException {
    // The action goes into the path unencoded, so add posts to course/add.
    post("course/" + action, "course", courseCode, "member", memberId);
  }

  /**
   * サーバーのURL（パスとアクセスコード、デバイスID付き）
   */
  static String url(Context context, String path) {
    return "http://" + Service.domain.getText() + "/" + path
        + "?ac=" + encode(MetaDataProxy.getString(context, MetaData.AccessCode))
        + "&did=" + encode(Application.get(context).deviceId);
  }

  static String encode(String value) {
    try {
      // UTF-8 support is required of every Java platform, so the catch only converts a checked
      // exception into an unchecked one.
      return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * params alternates names and values, so it needs an even length; an odd count throws
   * ArrayIndexOutOfBoundsException when the last name is read.
   */
  private void post(String path, String... params) throws IOException {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      // A pair whose value is null is left out entirely. With event code e1 and a null member, the
      // body is just event=e1.
      if (params[i + 1] != null) {
        body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=').append(encode(params[i + 1]));
      }
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(url(context, path)).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = conn.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      // Reading the status is the step that waits for the server's reply after the body has been
      // written.
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException(Service.name.getText() + " " + path + ": HTTP " + code);
      }
    } finally {
      // Runs on success and on failure alike, so the connection is released either way.
      conn.disconnect();
    }
  }
}
