/*
 * Attaches the Getui bridge to a Flutter engine. It initializes PushManager with the application
 * context, gives that context to the shared GetuiPushChannel, and installs that one instance as
 * the handler for both the getui_push/event stream and the getui_push method channel.
 */
package com.dralenex.getui_push;

import androidx.annotation.NonNull;

import com.igexin.sdk.PushManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class GetuiPushPlugin implements FlutterPlugin {

  
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // 获取初始化获取token接口
    PushManager.getInstance().initialize(flutterPluginBinding.getApplicationContext());
    GetuiPushChannel.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "getui_push/event");
    eventChannel.setStreamHandler(GetuiPushChannel.getInstance());
    MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "getui_push");
    methodChannel.setMethodCallHandler(GetuiPushChannel.getInstance());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

  }
}
