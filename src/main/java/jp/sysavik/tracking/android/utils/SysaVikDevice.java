/*
 * Resolves a device identifier of the kind named in stored metadata. getDeviceIdType reads the
 * configured name, and getId dispatches on it to one reader: IMEI, a stored UUID, ANDROID_ID, the
 * Wi-Fi MAC address, or a SHA digest of that MAC. Each reader applies MD5 when isHash reports
 * true. A missing or unknown setting ends up as IMEI.
 */
package jp.sysavik.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;

/**
 * デバイスIDを取得するユーティリティ<br/>
 * (IMEI、UUID、ANDROID_ID、MACアドレス、ODIN) 
 */
public final class SysaVikDevice {
  
  private SysaVikDevice() {
    
  }

  /**
   * metaDataTAGで指定されたデバイスIDを取得します。<br/>
   * metaDataTAGに対象外のものが指定されている場合は、IMEIとなります。<br/>
   * 
   * @param context コンテキスト
   * @return デバイスID
   */
  public static String getId(Context context) {
    // Combines the two public steps so callers need not pass a type; for example, metadata "uuid"
    // yields the stored UUID, hashed unless the hash flag is false.
    return getId(context, getDeviceIdType(context));
  }

  /**
   * 指定されたデバイスIDを取得します。<br/>
   * 対象外のものが指定されている場合は、IMEIとなります。<br/>
   * 
   * @param context コンテキスト
   * @param type デバイス種別
   * @return デバイスID
   */
  public static String getId(Context context, DeviceId type) {
    // imei, all, null and any other value all go to getImei; only the MAC branch takes the hash
    // flag as an argument, because getOdin calls the same reader with false.
    return DeviceId.imei.equals(type) ? getImei(context) :
      DeviceId.all.equals(type) ? getImei(context) :
        DeviceId.uuid.equals(type) ? getUuid(context) :
          DeviceId.androidId.equals(type) ? getAndroidId(context) :
            DeviceId.macAddress.equals(type) ? getMacAddress(context, isHash(context)) :
              DeviceId.odin.equals(type) ? getOdin(context) :
                getImei(context);
  }

  /**
   * IMEIを取得します。<br/>
   * 取得できない場合は、"000000000000000"をIMEIとします。<br/>
   * 
   * @param context コンテキスト
   * @return IMEI
   */
  private static String getImei(Context context) {
    TelephonyManager manager =
        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceId = null;
    if(manager != null) {
      deviceId = manager.getDeviceId();
    }
    // Null, empty, "0" and the fifteen-zero string all become the same fifteen-zero value, so
    // devices without a readable IMEI share one identifier before the hashing step.
    if(deviceId == null || deviceId.length() == 0) {
      deviceId = "000000000000000";
    } else if(deviceId.equals("000000000000000") || deviceId.equals("0")) {
      deviceId = "000000000000000";
    }
    
    if(isHash(context)) {
      deviceId = Crypto.encryptMd5(deviceId);
    }
    
    return deviceId;
  }

  /**
   * UUIDを取得します。<br/>
   * 
   * @param context コンテキスト
   * @return UUID
   */
  private static String getUuid(Context context) {
    SharedPreferences sp = MetaDataProxy.getPreferences(context);
    // The preference key is the constant name "uuid"; the value is generated and committed only on
    // first use, so later calls return the same UUID.
    String deviceId = sp.getString(DeviceId.uuid.name(), null);
    if(deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      sp.edit().putString(DeviceId.uuid.name(), deviceId).commit();
    }
    if(isHash(context)) {
      deviceId = Crypto.encryptMd5(deviceId);
    }

    return deviceId;
  }

  /**
   * ANDROID_IDを取得します。<br/>
   * 
   * @param context コンテキスト
   * @return ANDROID_ID
   */
  private static String getAndroidId(Context context) {
    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if(isHash(context)) {
      deviceId = Crypto.encryptMd5(deviceId);
    }

    return deviceId;
  }

  /**
   * MACアドレスを取得します。<br/>
   * 取得できず無線LANがOFFの場合は一時的にONにします。<br/>
   * 
   * @param context コンテキスト
   * @param hash ハッシュ値にするか
   * @return MACアドレス
   */
  private static String getMacAddress(Context context, boolean hash) {
    String deviceId = null;
    try {
      WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      deviceId = wifiManager.getConnectionInfo().getMacAddress();
      // When no MAC is reported, Wi-Fi is switched on if it was off and then polled up to 10
      // times, 2 seconds apart (about 20 seconds at most). Wi-Fi that was originally off is
      // switched back off after a further 10 seconds, so one call can block for roughly 30
      // seconds.
      if (deviceId == null) {
        boolean wifiStatus = wifiManager.isWifiEnabled();
        if(!wifiStatus) {
          wifiManager.setWifiEnabled(true);
        }
        for (int i=0; i<10 && (deviceId == null); i++){
          deviceId = wifiManager.getConnectionInfo().getMacAddress();
          // The sleep follows the read, so even a successful attempt waits 2 seconds before the
          // loop condition ends it.
          Thread.sleep(2000);
        }
        if(!wifiStatus) {
          Thread.sleep(10000);
          wifiManager.setWifiEnabled(false);
        }
      }
      if(hash) {
        deviceId = Crypto.encryptMd5(deviceId);
      }
    } catch (InterruptedException e) {
      Logger.error(Service.name.getText(), "割り込みが発生しました", e);
      // On interruption, any address already read is discarded and null is returned.
      deviceId = null;
    }
    return deviceId;
  }
  
  private static String getOdin(Context context) {
    // SHA is taken over the plain MAC address, then MD5 on top when hashing is on.
    return isHash(context) 
        ? Crypto.encryptMd5(Crypto.encryptSha(getMacAddress(context, false))
            ) : Crypto.encryptSha(getMacAddress(context, false));
  }
  
  /**
   * デバイスIDの種別を返します。<br/>
   * 
   * @param context コンテキスト
   * @return デバイスIDの種別
   */
  public static DeviceId getDeviceIdType(Context context) {
    String deviceId = MetaDataProxy.getString(context, MetaData.deviceId);
    DeviceId type = null;
    // Matching is case-insensitive against the constant names, not getText, so "MACADDRESS" or
    // "MacAddress" select macAddress, while "Android_ID" matches nothing and falls to IMEI.
    if(deviceId == null) {
      type = DeviceId.imei;
    } else if(DeviceId.uuid.name().equalsIgnoreCase(deviceId)) {
        type = DeviceId.uuid;
    } else if(DeviceId.androidId.name().equalsIgnoreCase(deviceId)) {
        type = DeviceId.androidId;
    } else if(DeviceId.macAddress.name().equalsIgnoreCase(deviceId)) {
        type = DeviceId.macAddress;
    } else if(DeviceId.odin.name().equalsIgnoreCase(deviceId)) {
      type = DeviceId.odin;
    } else if(DeviceId.all.name().equalsIgnoreCase(deviceId)) {
      type = DeviceId.all;
    } else {
      type = DeviceId.imei;
    }
    
    return type;
  }

  /**
   * ハッシュ値フラグを返します。<br/>
   * @param context コンテキスト
   * @return ハッシュ値フラグ
   */
  public static boolean isHash(Context context) {
    // Hashing defaults to true, so identifiers are hashed unless false has been stored under
    // MetaData.hash.
    return MetaDataProxy.getBoolean(context, MetaData.hash, true);
  }
  
  /**
   * デバイスIDの種類
   */
  public static enum DeviceId {
    /** 全て */
    all("All"),
    /** IMEI */
    imei("IMEI"),
    /** UUID */
    uuid("UUID"),
    /** ANDROID_ID */
    androidId("AndroidID"),
    /** MACアドレス */
    macAddress("MacAddress"),
    /** ODIN */
    odin("ODIN");

    /**
     * getDeviceIdType compares name(), not this text.
     */
    private String text = null;
    private DeviceId(String txt) {
      this.text = txt;
    }
    
    /**
     * テキスト表現を返します。
     * 
     * @return テキスト表現
     */
    public String getText() { return text; }
  }
  
}
