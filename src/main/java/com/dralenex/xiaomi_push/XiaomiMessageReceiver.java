/*
 * Receives Xiaomi push SDK callbacks and forwards registration tokens, pass-through messages,
 * arriving notifications and notification clicks to the XiaomiPushChannel singleton, logging each
 * event. Permission requests are only logged. Every callback reaches that singleton through
 * getInstance, so it is the state shared across all of them.
 */
package com.dralenex.xiaomi_push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Arrays;

public class XiaomiMessageReceiver extends PushMessageReceiver {
    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        Log.d("XiaomiMessageReceiver", "onRequirePermissions: " + Arrays.toString(permissions));
    }

    /**
     * 接收客户端向服务器发送的注册命令消息后返回的响应
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.d("XiaomiMessageReceiver", "onReceiveRegisterResult: " + message);
        // Only a register command with a SUCCESS result code forwards a token; other commands and
        // failed results are just logged. The token is taken as the first command argument.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())
                && message.getResultCode() == ErrorCode.SUCCESS) {
            XiaomiPushChannel.getInstance().sendToken(message.getCommandArguments().get(0));
        }
    }

    /**
     * 接收服务器发送的透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Forwarding runs before logging, so the log line appears only if sendMessage returns
        // without throwing.
        XiaomiPushChannel.getInstance().sendMessage(message);
        Log.d("XiaomiMessageReceiver", "onReceivePassThroughMessage: " + message);
    }

    /**
     * 用来接收服务器推送的通知栏消息（消息到达客户端时触发，并且可以接收应用在前台时（不弹出通知）的通知消息）
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        XiaomiPushChannel.getInstance().sendNotification(message);
        Log.d("XiaomiMessageReceiver", "onNotificationMessageArrived: " + message);
    }

    /**
     * 用来接收用户点击通知栏后触发的事件
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        XiaomiPushChannel.getInstance().sendActionNotificationMessages(message);
        Log.d("XiaomiMessageReceiver", "onNotificationMessageClicked: "+message);
    }

}
