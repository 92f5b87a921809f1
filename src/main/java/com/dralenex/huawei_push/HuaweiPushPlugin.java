/*
 * Connects the shared HuaweiPushChannel to a Flutter engine and activity. Engine attach stores the
 * application context and installs the channel on the huawei_push method channel and the
 * huawei_push/event stream. The activity hooks turn push-tap intents into onActionNotification
 * events. An intent counts as a push tap when its extras include a _push_msgid string; all of its
 * extras are then copied into a map and sent or buffered by the channel.
 */
package com.dralenex.huawei_push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HuaweiPushPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {

  public HuaweiPushPlugin() {
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    HuaweiPushChannel.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());

    MethodChannel methodChannel = new MethodChannel(
        flutterPluginBinding.getBinaryMessenger(), "huawei_push");
    methodChannel.setMethodCallHandler(HuaweiPushChannel.getInstance());

    EventChannel eventChannel = new EventChannel(
        flutterPluginBinding.getBinaryMessenger(), "huawei_push/event");
    eventChannel.setStreamHandler(HuaweiPushChannel.getInstance());
  }  

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // onCancel checks for a sink, so this works even when no stream is open.
    HuaweiPushChannel.getInstance().onCancel(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Covers the intent that started the activity; taps that arrive while the activity is alive
    // come through onNewIntent instead.
    Bundle bundle = binding.getActivity().getIntent().getExtras();  
    if(bundle != null && bundle.getString("_push_msgid") != null){
      Set<String> set = bundle.keySet();
      Map<String, Object> data = new HashMap<String, Object>();
      for (String item:set) {
        data.put(item, bundle.get(item));
      }
      HuaweiPushChannel.getInstance().sendActionNotification(data);
    }
    // Registered after the launch intent is handled, so later intents on this activity are also
    // forwarded.
    binding.addOnNewIntentListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    
  }

  @Override
  public boolean onNewIntent(Intent intent) {
     Log.d("HuaweiPushPlugin", "onNewIntent: " );
    Bundle bundle  = intent.getExtras();
    // Returning false leaves intents without the marker to other listeners; returning true marks
    // the intent as handled.
    if (bundle == null || bundle.getString("_push_msgid") == null) return false;
    Map<String, Object> data = new HashMap<>();
    Set<String> set = bundle.keySet();
    for (String item:set) {
      data.put(item, bundle.get(item));
    }
    HuaweiPushChannel.getInstance().sendActionNotification(data);
    return true;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // The new activity's binding needs the listener too, or later taps are not forwarded.
    binding.addOnNewIntentListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    
  }
  
}
