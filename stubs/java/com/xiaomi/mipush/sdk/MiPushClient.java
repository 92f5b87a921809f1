// Stand-in for the Xiaomi push SDK (served by no registry; its push server is not here):
// registerPush makes this install's reg id for the app id and key, which getRegId then answers.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {
  public static final String COMMAND_REGISTER = "register";
  private static String regId;

  /**
   * Calls no onReceiveRegisterResult, unlike MiPush's registerPush.
   */
  public static synchronized void registerPush(Context context, String appId, String appKey) {
    if (regId == null) {
      regId = UUID.randomUUID().toString().replace("-", "");
    }
  }

  /** Null until registerPush has run. */
  public static synchronized String getRegId(Context context) {
    return regId;
  }
}
