// Stand-in for the Flutter engine's messenger (the engine is served by no registry): a plain
// registry of the handlers that channels set, reached by channel name from the Dart side's place.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  public MethodChannel.MethodCallHandler methodHandler(String channel) {
    return methodHandlers.get(channel);
  }

  public EventChannel.StreamHandler streamHandler(String channel) {
    return streamHandlers.get(channel);
  }
}
