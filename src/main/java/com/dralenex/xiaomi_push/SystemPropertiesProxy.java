/*
 * Each is* check asks whether any of a few ROM-specific system properties holds a non-empty value.
 * Flyme is also accepted when the display id contains "Flyme".
 */
package com.dralenex.xiaomi_push;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells the ROM from system properties, for when build.prop cannot be read.
 */
public class SystemPropertiesProxy {
  public static boolean isEMUI(Context context) {
    return has("ro.build.version.emui") || has("ro.build.hw_emui_api_level") || has("ro.confg.hw_systemversion");
  }

  public static boolean isMIUI(Context context) {
    return has("ro.miui.ui.version.code") || has("ro.miui.ui.version.name") || has("ro.miui.internal.storage");
  }

  public static boolean isFlyme(Context context) {
    // get never returns null, so at worst contains runs on "" and gives false.
    return has("persist.sys.use.flyme.icon") || has("ro.meizu.setupwizard.flyme") || has("ro.flyme.published")
        || get("ro.build.display.id").contains("Flyme");
  }

  private static boolean has(String key) {
    return !TextUtils.isEmpty(get(key));
  }

  /** Reads a hidden system property by reflection; any failure gives "". */
  private static String get(String key) {
    try {
      Class<?> clz = Class.forName("android.os.SystemProperties");
      Method method = clz.getDeclaredMethod("get", String.class);
      // SystemProperties.get is static, so the first argument to invoke is ignored.
      String value = (String) method.invoke(clz, key);
      return value == null ? "" : value;
    } catch (Exception e) {
      return "";
    }
  }
}
