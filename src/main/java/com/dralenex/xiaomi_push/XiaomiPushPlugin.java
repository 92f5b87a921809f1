/*
 * Wires the MiPush SDK and the shared XiaomiPushChannel into a Flutter engine and activity. On
 * engine attach it stores the application context, reads the app id and key from manifest
 * meta-data and registers with the SDK. Only then does it open the xiaomi_push method channel and
 * the xiaomi_push/event stream. On activity attach it forwards any MiPushMessage under
 * key_message, in the launch intent or later new intents, as tapped-notification events.
 */
package com.dralenex.xiaomi_push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class XiaomiPushPlugin implements FlutterPlugin, ActivityAware{
  /**
   * Kept so the same listener can be added again when the activity is recreated.
   */
  private PluginRegistry.NewIntentListener newIntentListener;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Context context = flutterPluginBinding.getApplicationContext();
    // Set before the meta-data checks, so the shared instance has a context even when registration
    // is skipped.
    XiaomiPushChannel.getInstance().setApplicationContext(context);


    ApplicationInfo appInfo = null;
    try {
      appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Missing meta-data, or a missing id or key below, ends setup before the channels are created,
    // so neither channel gets a handler.
    if(appInfo == null || appInfo.metaData == null){
      return;
    }
    String appId = appInfo.metaData.getString("XIAOMI_APPID");
    String appKey = appInfo.metaData.getString("XIAOMI_APPKEY");
    if(appId == null || appKey == null){
      return;
    }
    // replace strips every occurrence of the package prefix from both values before they reach
    // registerPush.
    MiPushClient.registerPush(context, appId.replace("com.dralenex.xiaomi_push:", ""), appKey.replace("com.dralenex.xiaomi_push:", ""));
    MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xiaomi_push");
    methodChannel.setMethodCallHandler(XiaomiPushChannel.getInstance());
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "xiaomi_push/event");
    eventChannel.setStreamHandler(XiaomiPushChannel.getInstance());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Closes any open event stream; the singleton's buffers are left as they are.
    XiaomiPushChannel.getInstance().onCancel(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Bundle bundle = binding.getActivity().getIntent().getExtras();
    if(null != bundle){
      Object object = bundle.get("key_message");
      if(object != null){
        // Exact class comparison, so an instance of a subclass is not forwarded.
        if(object.getClass() == MiPushMessage.class){
          MiPushMessage message = (MiPushMessage) object;
          XiaomiPushChannel.getInstance().sendActionNotificationMessages(message);
        }
      }
    }
    binding.addOnNewIntentListener(newIntentListener = new PluginRegistry.NewIntentListener() {
      @Override
      public boolean onNewIntent(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if(null != bundle){
          Object object = bundle.get("key_message");
          if(object != null){
            if(object.getClass() == MiPushMessage.class){
              MiPushMessage message = (MiPushMessage) object;
              XiaomiPushChannel.getInstance().sendActionNotificationMessages(message);
            }
          }
        }
        // Returning false leaves the intent unconsumed, so other listeners still receive it.
        return false;
      }
    });
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // The new activity's binding needs the listener too, or later taps are not forwarded.
    binding.addOnNewIntentListener(newIntentListener);
  }

  @Override
  public void onDetachedFromActivity() {

  }

}
