/*
 * Bridges a Flutter method channel named vsprintlogplugin to the native logging functions in
 * LogPluginJNI. Either registration path puts a new handler on the channel. onMethodCall then
 * routes each method name to a private helper, which reads named arguments from the call and
 * returns the native result to Dart. Unknown names get notImplemented.
 */
package com.dralenex.vsprintlogplugin;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class VsprintlogpluginPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /** Plugin registration. */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side uses, or its calls never arrive here.
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "vsprintlogplugin");
    channel.setMethodCallHandler(new VsprintlogpluginPlugin());
  }

  /**
   * Registration entry for the older v1 embedding; it builds the same channel from the registrar's
   * messenger.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "vsprintlogplugin");
    channel.setMethodCallHandler(new VsprintlogpluginPlugin());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("EnablePrintLog")) {
      result.success(EnablePrintLog(call));
    } else if (call.method.equals("PrintLog")) {
      result.success(PrintLog(call));
    } else if (call.method.equals("LogTextEnc")) {
      result.success(LogTextEnc(call));
    } else if (call.method.equals("ExitPrintLog")) {
      result.success(ExitPrintLog(call));
    }else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
  }

  private int EnablePrintLog(MethodCall call) {
    String Path = call.argument("Path");
    // call.argument yields an Integer here, and unboxing it into int throws NullPointerException
    // when Enable is absent or null; the same holds for Level in PrintLog.
    int Enable = call.argument("Enable");
    return LogPluginJNI.EnablePrintLog(Path,Enable);
  }

  private int PrintLog(MethodCall call) {
    String Text = call.argument("Text");
    int Level = call.argument("Level");

    return LogPluginJNI.PrintLog(Text, Level);
  }

  private String LogTextEnc(MethodCall call) {
    String Text = call.argument("Text");
    return LogPluginJNI.LogTextEnc(Text);
  }

  /**
   * Closes the log file that EnablePrintLog opened.
   */
  private int ExitPrintLog(MethodCall call) {
    return LogPluginJNI.EnablePrintLog(null, 0);
  }
}
