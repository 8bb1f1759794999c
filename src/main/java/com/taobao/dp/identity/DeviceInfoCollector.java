/*
 * Collects hardware, system, telephony and network attributes of the device as strings. Static
 * methods read build constants, a system property, filesystem statistics and /proc/meminfo;
 * instance methods use the Context and the TelephonyManager fetched once in the constructor. Most
 * getters catch their own exceptions and fall back to an empty string, so a missing permission or
 * service yields a blank value instead of an error. getTotalStorage defaults to "100000",
 * getMemTotal to "0", and getPhoneNumber can pass through a null.
 */
package com.taobao.dp.identity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

import com.taobao.dp.util.SystemInfo;

/**
 * 
 * 设备信息收集器
 * 
 */
public final class DeviceInfoCollector {

  private Context context = null;
  private TelephonyManager telephonyManager;

  public DeviceInfoCollector(Context context) {
    this.context = context;
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * 获取设备SN
   */
  public static String getSerialNumber() {
    String ret = "";
    String cs = null;
    try {
      // SystemProperties is reached by reflection and its static get(key, default) is called with
      // key "ro.serialno"; a null result leaves the empty string.
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      cs = (String) get.invoke(c, "ro.serialno", null);
      if (cs != null) {
        ret = cs.trim();
        return ret;
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取Android系统版本
   */
  public static String getOsVersion() {
    String ret = "";
    String osVersion = null;
    try {
      String release = Build.VERSION.RELEASE;
      String sdkVersion = Build.VERSION.SDK;
      // Release name and SDK level are joined, for example "android 4.4.2,19".
      osVersion = "android " + release + "," + sdkVersion;
      ret = osVersion;
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取手机型号
   */
  public static String getModel() {
    String ret = "";
    try {
      ret = Build.MODEL;

    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取蓝牙地址
   */
  public static String getBluetoothAddress() {
    String btAddr = null;
    String ret = "";
    try {
      BluetoothAdapter mBluetoothAdapter;
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (mBluetoothAdapter != null) {
        btAddr = mBluetoothAdapter.getAddress();
      }
      if (btAddr != null) {
        ret = btAddr.trim();
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取磁盘总量
   */
  public static String getTotalStorage() {
    // This default is kept when StatFs fails; otherwise the result is the byte count, block count
    // times block size, e.g. 1000000 blocks of 4096 bytes gives "4096000000", computed in long to
    // avoid int overflow.
    String ret = "100000";
    try {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      ret = totalBlocks * blockSize + "";
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取内存总量
   */
  public static String getMemTotal() {

    long result = 0l;
    String memory = null;

    BufferedReader reader = null;

    try {
      FileReader fr = new FileReader("/proc/meminfo");
      // Only the first line is read, which looks like "MemTotal:  2048000 kB"; the text between
      // the colon and the first 'k', trimmed, gives "2048000".
      reader = new BufferedReader(fr, 8);
      memory = reader.readLine();
      if (memory != null) {
        int start = memory.indexOf(':') + 1;
        int end = memory.indexOf('k');
        memory = memory.substring(start, end).trim();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (memory != null) {
      // If the file cannot be read, memory stays null and the result remains 0.
      result = Integer.parseInt(memory);
    }
    return String.valueOf(result);

  }


  /**
   * 获取CPU数量
   */
  public static String getCpuCount() {
    String ret = "";
    int cl = 0;
    try {
      cl = SystemInfo.getCpuCount();
      // A count of zero is reported as an empty string rather than "0".
      if (cl != 0)
        ret = String.valueOf(cl);
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取CPU名称
   */
  public static String getCpuName() {
    String cn = null;
    try {
      cn = SystemInfo.getCpuName();
    } catch (Exception e) {
      // do nothings
    }
    if (cn == null) {
      cn = "";
    }
    return cn;
  }

  /**
   * 获取BSSID
   */
  public String getBssid() {
    String ret = "";
    String bssid = null;
    try {
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifi.getConnectionInfo();
      // Without connection info there is no BSSID, so the empty string is returned.
      if (wifiInfo == null) {
        return ret;
      }
      bssid = wifiInfo.getBSSID();
      if (bssid != null) {
        ret = bssid.trim();
      }

    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取SSID
   */
  public String getSsid() {
    String ret = "";
    String ssid = null;
    try {
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifi.getConnectionInfo();
      if (wifiInfo == null) {
        return ret;
      }
      ssid = wifiInfo.getSSID();
      if (ssid != null) {
        ret = ssid.trim();
      }

    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * Probes writability by creating and deleting a file in /sdcard named after the current time; it
   * returns false if the file already existed or anything throws.
   */
  private synchronized boolean canWriteSdcard() {
    try {
      String testWriteable = "/sdcard/" + System.currentTimeMillis() + ".test";
      File testFile = new File(testWriteable);
      boolean ret = testFile.createNewFile();
      testFile.delete();
      return ret;
    } catch (Exception e) {
    }
    return false;

  }

  /**
   * 获取IMEI号 获取失败返回空串
   */
  public String getDeviceId() {
    String ret = "";
    String imei;
    try {
      // When the phone-state permission is missing, the SecurityException is caught and the empty
      // string is returned.
      imei = telephonyManager.getDeviceId();
      if (imei != null) {
        imei = imei.trim();
        ret = imei;
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 返回手机IMSI 如果获取失败返回空串
   */
  public String getSubscriberId() {
    String ret = "";
    String imsi;
    try {
      imsi = telephonyManager.getSubscriberId();
      if (imsi != null) {
        imsi = imsi.trim();
        ret = imsi;
      }
    } catch (Exception e) {
      // do nothings
    }

    return ret;
  }

  /**
   * 获取ANDROID ID 获取失败返回空串
   */
  public String getAndroidId() {
    String ret = "";
    try {
      String AndroidId = Settings.Secure
          .getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
      if (AndroidId != null) {
        AndroidId = AndroidId.trim();
        ret = AndroidId;
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取电话号码 出现异常时返回空串
   */
  public String getPhoneNumber() {
    String ret = "";
    try {
      // getLine1Number may return null, and that null is passed through unchanged.
      ret = telephonyManager.getLine1Number();
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取屏幕各分辨率 获取失败返回空串
   */
  public String getScreenResolution() {
    String ret = "";
    try {
      DisplayMetrics metric = new DisplayMetrics();
      metric =
          context.getApplicationContext().getResources()
              .getDisplayMetrics();

      int screenWidth = metric.widthPixels;
      int screenHeight = metric.heightPixels;
      // Formatted as width*height in pixels, e.g. "1080*1920".
      ret = String.valueOf(screenWidth) + "*" + String.valueOf(screenHeight);
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 根据IMSI获取运营商名称
   */
  public String getOperatorName() {
    String ret = null;
    try {
      ret = "";
      String imsi = telephonyManager.getSubscriberId();
      // The first five IMSI digits select one of three fixed operator names; a null IMSI or any
      // other prefix gives the empty string.
      if (imsi == null) {
        ret = "";
      } else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
        ret = "中国移动";
      } else if (imsi.startsWith("46001")) {
        ret = "中国联通";
      } else if (imsi.startsWith("46003")) {
        ret = "中国电信";
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取SIMSerialNumber 获取失败返回空串
   */
  public String getSimSerialNumber() {
    String ret = "";
    String sim;
    try {
      sim = telephonyManager.getSimSerialNumber();
      if (sim != null) {
        sim = sim.trim();
        ret = sim;
      }
    } catch (Exception e) {
      // do nothings
    }
    return ret;
  }

  /**
   * 获取sdcard磁盘总量
   */
  public String getSdcardTotal() {
    String ret = "";
    // The external storage size is reported only when the write probe succeeds; otherwise the
    // result is empty.
    if (canWriteSdcard()) {
      try {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(externalStorageDirectory.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        ret = totalBlocks * blockSize + "";
      } catch (Exception e) {
        // do nothings
      }
    }
    return ret;
  }


  /**
   * 获取mac地址
   */
  public String getMacAddress2() {
    String result = "";
    try {
      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wm.getConnectionInfo();
      String macAddress = info.getMacAddress();
      // A fresh non-empty MAC is cached in the "mac_address" preferences; when none is available,
      // the last cached value is returned, or the empty string if nothing was ever stored.
      if (macAddress != null && !"".equals(macAddress)) {
        result = macAddress;
        SharedPreferences cfgPrefs =
            context.getSharedPreferences("mac_address", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cfgPrefs.edit();
        editor.putString("mac_address", result);
        editor.commit();
      } else {
        SharedPreferences cfgPrefs =
            context.getSharedPreferences("mac_address", Context.MODE_PRIVATE);
        result = cfgPrefs.getString("mac_address", null);
      }
      if (result == null) {
        result = "";
      }
    } catch (Exception e) {
      result = "";
    }
    return result;
  }


}
