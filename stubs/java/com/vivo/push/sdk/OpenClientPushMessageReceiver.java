// Stand-in for the vivo push SDK's receiver (served by no registry). The SDK's own dispatch of
// its broadcasts is not rebuilt: the host (the SDK's place) calls the callbacks.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }

  public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
  }

  public void onReceiveRegId(Context context, String regId) {
  }
}
