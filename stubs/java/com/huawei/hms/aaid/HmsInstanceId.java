// Stand-in for Huawei Mobile Services' token source (served by no registry; the push server is
// not here). Like the SDK it needs HMS Core on the device: without the com.huawei.hwid package
// getToken throws ApiException; with it, it answers this install's token, made on first request.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
  private static String token;
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context;
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context);
  }

  public String getToken(String appId, String scope) throws ApiException {
    try {
      context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new ApiException("HMS Core is not installed");
    }
    synchronized (HmsInstanceId.class) {
      if (token == null) {
        token = UUID.randomUUID().toString().replace("-", "");
      }
      return token;
    }
  }
}
