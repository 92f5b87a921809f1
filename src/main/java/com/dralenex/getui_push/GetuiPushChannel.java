/*
 * Relays Getui push events to Dart as maps tagged with a "method" key. The push service calls the
 * send methods. Each one builds its map and posts it to the main thread for the event sink, or, if
 * no sink is attached, stores the raw input for onListen to replay. The last client id is held in
 * one slot, and arrived notifications, clicked notifications and transmit messages each have their
 * own list. onMethodCall answers requestToken with the client id PushManager reports for the
 * stored application context, so setApplicationContext must run before that call.
 */
package com.dralenex.getui_push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single bridge between the Getui push service and Dart: events go out on the event stream, and
 * anything that arrives while no listener is attached is buffered until onListen. The service
 * may call the send methods on its own thread, so they and the stream methods share one lock.
 */
public class GetuiPushChannel implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
  /**
   * Created on first getInstance; the private constructor makes getInstance the only way to obtain
   * it.
   */
  private static GetuiPushChannel instance;
  /**
   * Set by the plugin on engine attach and passed to PushManager by requestToken.
   */
  private Context context = null;
  private EventChannel.EventSink eventSink;
  /**
   * Client id received with no sink attached; a newer one overwrites it, so at most one token is
   * replayed.
   */
  private String newToken;
  /**
   * Arrived notifications received with no sink attached, replayed in arrival order by onListen.
   */
  private ArrayList<GTNotificationMessage> notificationMessages = new ArrayList<>();
  /**
   * Clicked notifications received with no sink attached, kept apart from arrivals so they replay
   * with their own event name.
   */
  private ArrayList<GTNotificationMessage> actionNotificationMessages = new ArrayList<>();
  /**
   * Transmit messages are stored undecoded; their payload is turned into a string only when they
   * are finally sent.
   */
  private ArrayList<GTTransmitMessage> transmitMessages = new ArrayList<>();
  /**
   * Sink calls are posted here because Flutter channels must be used on the platform thread, while
   * the service may call in from another thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private GetuiPushChannel() {
  }
  /**
   * Lazy singleton, locked because the service may reach it on its own thread while the plugin
   * attaches.
   */
  static synchronized GetuiPushChannel getInstance() {
    if (instance == null) {
      instance = new GetuiPushChannel();
    }
    return instance;
  }
  void setApplicationContext(Context c) {
    context = c;
  }
  @Override
  public synchronized void onListen(Object arguments, EventChannel.EventSink events) {
    // A second listen replaces the first: the old stream is ended so its Dart listener sees it
    // complete.
    if (eventSink != null) {
      eventSink.endOfStream();
      eventSink = null;
    }
    eventSink = events;
    // The sink is already set and the lock is held, so each send in this replay posts its event
    // rather than adding back into the list being drained. Replay order is token, then
    // notifications, then transmit messages, then clicks.
    if (newToken != null) {
      sendToken(newToken);
      newToken = null;
    }
    // 有通知消息
    if(notificationMessages.size() > 0){
      // Iterates an array copy of the list and clears the list afterwards, so everything replayed
      // is removed.
      GTNotificationMessage []gtNotificationMessages = new GTNotificationMessage[notificationMessages.size()];
      gtNotificationMessages = notificationMessages.toArray(gtNotificationMessages);
      for (GTNotificationMessage message:gtNotificationMessages) {
        sendNotification(message);
      }
      notificationMessages.clear();
    }
    // 有透传消息
    if (transmitMessages.size() > 0) {
      GTTransmitMessage []gtTransmitMessages = new GTTransmitMessage[transmitMessages.size()];
      gtTransmitMessages = transmitMessages.toArray(gtTransmitMessages);
      for (GTTransmitMessage message:gtTransmitMessages) {
        // A decode failure is only logged, and the loop goes on with the next buffered message.
        try {
          sendMessage(message);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      transmitMessages.clear();
    }
    // 有点击通知消息
    if(actionNotificationMessages.size() > 0){
      GTNotificationMessage []gtNotificationMessages = new GTNotificationMessage[actionNotificationMessages.size()];
      gtNotificationMessages = actionNotificationMessages.toArray(gtNotificationMessages);
      for (GTNotificationMessage msg:gtNotificationMessages) {
        sendActionNotificationMessages(msg);
      }
      actionNotificationMessages.clear();
    }
  }
  /**
   * Posts an onNewToken event, or stores the token for onListen when no sink is attached.
   */
  synchronized void sendToken(String token) {
    if (eventSink != null) {
      final Map<String, Object> event = new HashMap<>();
      event.put("method", "onNewToken");
      event.put("token", token);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Reads eventSink when the task runs, not when it was posted, so a cancel in between
          // leaves no one to send to.
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      newToken = token;
    }
  }
  /**
   * The event map is built on the caller's thread; only the sink call is posted to the main
   * thread.
   */
  synchronized void sendNotification(GTNotificationMessage message) {
    if (eventSink != null) {
      Map<String, Object> event = new HashMap<>();
      Map<String, Object> map = new HashMap<>();
      event.put("method", "onNotificationReceived");
      event.put("RemoteMessage", map);
      map.put("message_id", message.getMessageId());
      map.put("task_id", message.getTaskId());
      map.put("content", message.getContent());
      map.put("title", message.getTitle());
      map.put("app_id", message.getAppid());
      map.put("client_id", message.getClientId());
      map.put("package_name", message.getPkgName());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      // When this add makes 11 entries, the whole list is emptied. For example, 11 notifications
      // with no listener leave none to replay, and the 12th starts a new buffer.
      notificationMessages.add(message);
      if (notificationMessages.size() > 10) {
        notificationMessages.clear();
      }
    }
  }
  //点击通知
  synchronized void  sendActionNotificationMessages(GTNotificationMessage message) {
    if (eventSink != null) {
      Map<String, Object> event = new HashMap<>();
      Map<String, Object> map = new HashMap<>();
      event.put("method", "onActionNotificationMessages");
      event.put("RemoteMessage", map);
      map.put("message_id", message.getMessageId());
      map.put("task_id", message.getTaskId());
      map.put("content", message.getContent());
      map.put("title", message.getTitle());
      map.put("app_id", message.getAppid());
      map.put("client_id", message.getClientId());
      map.put("package_name", message.getPkgName());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      actionNotificationMessages.add(message);
      if (actionNotificationMessages.size() > 10) {
        actionNotificationMessages.clear();
      }
    }
  }

  /**
   * Unlike notifications, the map carries the byte payload decoded as UTF-8 plus a payload_id. The
   * checked exception from the charset name is passed to the caller.
   */
  synchronized void sendMessage(GTTransmitMessage message) throws UnsupportedEncodingException {
    if (eventSink != null) {
      Map<String, Object> event = new HashMap<>();
      Map<String, Object> map = new HashMap<>();
      event.put("method", "onMessageReceived");
      event.put("RemoteMessage", map);
      map.put("message_id", message.getMessageId());
      map.put("task_id", message.getTaskId());
      map.put("payload", new String(message.getPayload(), "UTF-8"));
      map.put("payload_id", message.getPayloadId());
      map.put("app_id", message.getAppid());
      map.put("client_id", message.getClientId());
      map.put("package_name", message.getPkgName());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      // Kept undecoded, so a decode failure can surface only when onListen replays the message.
      transmitMessages.add(message);
      if (transmitMessages.size() > 10) {
        transmitMessages.clear();
      }
    }
  }

  /**
   * Ends the Dart stream and drops the sink; sends after this buffer again until the next
   * onListen.
   */
  @Override
  public synchronized void onCancel(Object arguments) {
    eventSink.endOfStream();
    eventSink = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Only requestToken is handled; any other method name is answered with notImplemented.
    switch (call.method) {
      case "requestToken":
        requestToken(result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Answers at once with PushManager's current client id for the stored context.
   */
  private void requestToken(MethodChannel.Result result){
    result.success(PushManager.getInstance().getClientid(context));
  }
}
