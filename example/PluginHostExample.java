/*
 * Runs as a Robolectric test that builds a FlutterEngine on the test application, adds six
 * plugins, attaches an activity, then replays the calls file one line at a time. Each line is
 * split and sent to one of three places: an intent, a stream handler, or a method handler looked
 * up by channel name. The Result or EventSink made for that line prints the answers. decode turns
 * JSON arguments into maps, lists and plain values first. After every line the main looper is
 * drained, so answers posted to it print under the line that caused them.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dralenex.app_player_plugin.AppPlayerPlugin;
import com.dralenex.getui_push.GetuiPushPlugin;
import com.dralenex.huawei_push.HuaweiPushPlugin;
import com.dralenex.vsprintlogplugin.VsprintlogpluginPlugin;
import com.dralenex.wechat.WeChatPlugin;
import com.dralenex.xiaomi_push.XiaomiPushPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, where Flutter's engine would be: attaches the app's plugins to the stand-in
 * engine and an activity, then plays the Dart side from a calls file, one line each:
 * "channel method [json-arguments]", "listen|cancel event-channel [json-argument]", or
 * "intent {json-extras}" for a new intent. It prints every answer and event.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    FlutterEngine engine = new FlutterEngine(context);
    engine.getPlugins().add(new AppPlayerPlugin());
    engine.getPlugins().add(new VsprintlogpluginPlugin());
    engine.getPlugins().add(new GetuiPushPlugin());
    engine.getPlugins().add(new HuaweiPushPlugin());
    engine.getPlugins().add(new XiaomiPushPlugin());
    engine.getPlugins().add(new WeChatPlugin());
    engine.attachToActivity(Robolectric.buildActivity(Activity.class).setup().get());

    // The file comes from the "calls" system property, else example/calls.txt relative to the
    // working directory, and is read whole before any line runs.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      // A limit of 3 keeps everything after the second word in part[2], so JSON with spaces stays
      // whole: ch m {"a": 1} gives ch, m and {"a": 1}.
      String[] part = line.split("\\s+", 3);
      try {
        if (part[0].equals("intent")) {
          Intent intent = new Intent();
          // The JSON is taken after the six letters of "intent" rather than from part[1], because
          // the split would have cut it at its first space.
          JSONObject extras = new JSONObject(line.substring(6).trim());
          for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Extras keep their JSON keys; each value is read with getString and put as a String.
            intent.putExtra(key, extras.getString(key));
          }
          engine.onNewIntent(intent);
          System.out.println("  intent handed on");
        } else if (part[0].equals("listen") || part[0].equals("cancel")) {
          EventChannel.StreamHandler handler = engine.getDartExecutor().streamHandler(part[1]);
          // The third part, when present, is parsed as one JSON value and decoded; without it the
          // handler gets null.
          Object argument = part.length > 2 ? decode(new JSONTokener(part[2]).nextValue()) : null;
          if (handler == null) {
            System.out.println("  no stream handler on " + part[1]);
          } else if (part[0].equals("listen")) {
            // The sink's label carries the argument, so two listens on one channel with different
            // arguments print apart.
            handler.onListen(argument, sink(part[1] + (argument == null ? "" : " " + argument)));
            System.out.println("  listening");
          } else {
            handler.onCancel(argument);
            System.out.println("  cancelled");
          }
        } else {
          MethodChannel.MethodCallHandler handler = engine.getDartExecutor().methodHandler(part[0]);
          Object arguments = part.length > 2 ? decode(new JSONTokener(part[2]).nextValue()) : null;
          if (handler == null) {
            System.out.println("  no method handler on " + part[0]);
          } else {
            // The Result may answer during this call or later, once the looper below runs what the
            // handler posted.
            handler.onMethodCall(new MethodCall(part[1], arguments), result(part[1]));
          }
        }
      } catch (Exception e) {
        // A malformed line or a throwing handler is printed, and the run goes on with the next
        // line.
        System.out.println("  exception " + e);
      }
      // Three rounds of a 100 ms sleep and a looper idle give background work about 300 ms to post
      // its results, which then run here; anything later prints under a following line.
      for (int i = 0; i < 3; i++) {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  /** Decodes JSON the way Flutter's standard codec hands values to Java. */
  private static Object decode(Object json) throws Exception {
    // Recurses through objects and arrays: {"a": [1, null]} becomes a HashMap holding a=[1, null];
    // JSONObject.NULL becomes null and other values pass as the tokener made them.
    if (json instanceof JSONObject) {
      HashMap<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, decode(((JSONObject) json).get(key)));
      }
      return map;
    } else if (json instanceof JSONArray) {
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(decode(((JSONArray) json).get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }

  private static MethodChannel.Result result(String method) {
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println("  " + method + " = " + result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        System.out.println("  " + method + " error " + errorCode + " " + errorMessage + " " + errorDetails);
      }

      @Override
      public void notImplemented() {
        System.out.println("  " + method + " not implemented");
      }
    };
  }

  private static EventChannel.EventSink sink(String stream) {
    return new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        System.out.println("  event on " + stream + ": " + event);
      }

      @Override
      public void endOfStream() {
        System.out.println("  end of stream " + stream);
      }
    };
  }
}
