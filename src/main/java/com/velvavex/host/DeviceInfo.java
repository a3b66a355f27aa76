/*
 * Holds device facts in static fields for the whole process. Whether the platform reports any
 * 64-bit ABI is decided once, when the class loads. The version code and display metrics are
 * filled only by initDeviceMetrics and read as zero before then.
 */
package com.velvavex.host;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfo {
  public static int versionCode;
  public static float density;
  public static int densityDpi;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean is64Bit;

  static {
    check64BitSupport();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void check64BitSupport() {
    // SUPPORTED_64_BIT_ABIS does not exist before Lollipop, so those devices are always treated as
    // 32-bit.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      is64Bit = false;
    } else {
      is64Bit = Build.SUPPORTED_64_BIT_ABIS != null
          && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
  }

  public static void initDeviceMetrics(Context context) {
    // If the package lookup fails, versionCode keeps its earlier value and the display metrics are
    // still read.
    try {
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    density = dm.density;
    densityDpi = dm.densityDpi;
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
  }
}
