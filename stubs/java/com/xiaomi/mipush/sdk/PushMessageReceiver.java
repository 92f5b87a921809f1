// Stand-in for the Xiaomi push SDK's receiver. The SDK's own dispatch of its broadcasts is not
// rebuilt: the host (the SDK's place) calls the callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }

  public void onRequirePermissions(Context context, String[] permissions) {
  }

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
  }

  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
  }
}
