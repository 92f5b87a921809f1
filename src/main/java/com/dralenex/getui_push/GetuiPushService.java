/*
 * Receives the Getui SDK's intent-service callbacks and forwards four of them to the shared
 * GetuiPushChannel, which sends or buffers each one: the client id, transmit messages, arrived
 * notifications and clicked notifications. The pid, online-state and command-result callbacks do
 * nothing.
 */
package com.dralenex.getui_push;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.UnsupportedEncodingException;

public class GetuiPushService extends GTIntentService {
  @Override
  public void onReceiveServicePid(Context context, int pid) {
  }

  @Override
  public void onReceiveClientId(Context context, String clientId) {
    GetuiPushChannel.getInstance().sendToken(clientId);
  }

  @Override
  public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
    try {
      // Decoding happens here only when a sink is attached. If it fails, the exception is logged
      // and that message is not delivered.
      GetuiPushChannel.getInstance().sendMessage(gtTransmitMessage);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onReceiveOnlineState(Context context, boolean online) {

  }

  @Override
  public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

  }

  @Override
  public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
    GetuiPushChannel.getInstance().sendNotification(message);
  }

  @Override
  public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
    GetuiPushChannel.getInstance().sendActionNotificationMessages(message);
  }
}
