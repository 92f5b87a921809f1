package com.dralenex.huawei_push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * Huawei push service: new tokens and data messages go to the channel, which buffers them until
 * Dart listens.
 */
public class HuaweiPushService extends HmsMessageService {
  /**
   * HMS calls this whenever a token is issued or renewed.
   */
  @Override
  public void onNewToken(String token) {
    HuaweiPushChannel.getInstance().sendToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    HuaweiPushChannel.getInstance().sendMessage(message);
  }
}
