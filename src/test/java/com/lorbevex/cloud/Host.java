package com.lorbevex.cloud;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side for the tests: the plugins are attached to the engine stand-in as the app
 * attaches them, calls go through their channels, and answers and events are kept.
 */
public class Host {
  /**
   * Public so tests can reach the DartExecutor to check handlers or cancel streams directly.
   */
  public final FlutterEngine engine;

  public Host(FlutterPlugin... plugins) {
    this(new FlutterEngine(RuntimeEnvironment.getApplication()), plugins);
  }

  /**
   * Plugins are added in the order given.
   */
  public Host(FlutterEngine engine, FlutterPlugin... plugins) {
    this.engine = engine;
    for (FlutterPlugin plugin : plugins) {
      engine.getPlugins().add(plugin);
    }
  }

  /** The answer once given: the value, "error CODE", "notImplemented", or "no answer". */
  public Object call(String channel, String method, Object arguments) {
    // Synchronized because a plugin may answer from another thread while waitFor polls the list.
    final List<Object> answer = Collections.synchronizedList(new ArrayList<>());
    // The handler is called directly. For a channel with no handler, methodHandler gives null and
    // this line throws NullPointerException.
    engine.getDartExecutor().methodHandler(channel).onMethodCall(new MethodCall(method, arguments),
        new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            answer.add(result);
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer.add("error " + errorCode);
          }

          @Override
          public void notImplemented() {
            answer.add("notImplemented");
          }
        });
    waitFor(() -> !answer.isEmpty());
    // Only the first answer counts. After about five seconds without one, the string "no answer"
    // comes back instead of a failure.
    return answer.isEmpty() ? "no answer" : answer.get(0);
  }

  /** The events the stream sends from now on; "endOfStream" marks its end. */
  public List<Object> listen(String channel, Object argument) {
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    engine.getDartExecutor().streamHandler(channel).onListen(argument, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        events.add(event);
      }

      @Override
      public void endOfStream() {
        events.add("endOfStream");
      }
    });
    // Runs events already posted, such as buffered ones, before returning; the list keeps filling
    // afterwards.
    idle();
    return events;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for at most five seconds. */
  public static boolean waitFor(BooleanSupplier condition) {
    // 500 rounds of 10 ms sleep give the five seconds, plus time spent running the looper.
    for (int i = 0; i < 500; i++) {
      idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
    return false;
  }

  public static void await(BooleanSupplier condition) {
    assertTrue("condition not met in time", waitFor(condition));
  }

  /** Drops the push channels' singletons, which outlive a test in the shared sandbox. */
  public static void resetSingleton(Class<?> channelClass) {
    // The static field must be named instance; the next attach then builds a fresh singleton.
    ReflectionHelpers.setStaticField(channelClass, "instance", null);
  }

  public static ArrayList<Object> list(Object... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  public static HashMap<String, Object> map(Object... keysAndValues) {
    HashMap<String, Object> map = new HashMap<>();
    // Arguments come as key then value. Keys must be Strings, an odd count throws
    // ArrayIndexOutOfBoundsException, and a repeated key keeps the last value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
