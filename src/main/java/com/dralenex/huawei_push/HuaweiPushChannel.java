/*
 * Relays Huawei HMS push data to Dart and answers two method calls. Received messages and
 * notification taps become maps tagged with a "method" key, which are posted to the main thread
 * for the event sink. With no listener attached, they go into lists with no size limit, alongside
 * one pending token, and onListen replays them. hasHuaweiCore combines a brand test, a ROM-type
 * test based on system properties, and an EMUI API level read by reflection. requestToken fetches
 * an HMS token on a worker thread and answers on the main thread.
 */
package com.dralenex.huawei_push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralenex.xiaomi_push.BuildProperties;
import com.dralenex.xiaomi_push.StrategyConfig;
import com.dralenex.xiaomi_push.SystemPropertiesProxy;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.RemoteMessage;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HuaweiPushChannel implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
  /**
   * Created on first getInstance; the constructor is private.
   */
  private static HuaweiPushChannel instance;
  
  /**
   * Application context from the plugin, used for the IOException fallback in getRomType and for
   * the HMS token request.
   */
  private Context context = null;
  private EventChannel.EventSink eventSink;
  /**
   * Token received with no sink attached; only the latest is kept.
   */
  private String newToken;
  /**
   * Messages received with no sink attached. The list has no cap, and onListen replays it in
   * arrival order.
   */
  private ArrayList<RemoteMessage> messages = new ArrayList<>();
  /**
   * Tap extras copied into key-to-value maps, held until a sink is attached.
   */
  private ArrayList<Map<String, Object>> actionNotification = new ArrayList<>();
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private HuaweiPushChannel() {

  }
  static HuaweiPushChannel getInstance() {
    if (instance == null) {
      instance = new HuaweiPushChannel();
    }
    return instance;
  }

  void setApplicationContext(Context c) {
    context = c;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {      
    // A second listen ends the previous stream before taking the new sink.
    if (eventSink != null) {
      eventSink.endOfStream();
      eventSink = null;
    }
    eventSink = events;
    // The sink is already set, so each send below posts its event instead of re-adding to the list
    // being looped over. The replay order is token, then messages, then taps.
    if (newToken != null) {
      sendToken(newToken);
      newToken = null;
    }
    if (messages.size() > 0) {
      int size = messages.size();
      for (int i = 0; i < size; i++) {
        sendMessage(messages.get(i));
      }      
      messages.clear();
    }
    if (actionNotification.size() > 0) {
      int size = actionNotification.size();
      for (int i = 0; i < size; i++) {
        sendActionNotification(actionNotification.get(i));
      }
      actionNotification.clear();
    }
  }

  /**
   * Posts an onNewToken event, or keeps the token for onListen when no sink is attached.
   */
  void sendToken(String token) {
    if (eventSink != null) {
      final Map<String, Object> event = new HashMap<>();
      event.put("method", "onNewToken");
      event.put("token", token);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // A cancel between the post and this run leaves no one to send to.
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
   * Places the extras map under ActionNotification as given, so its values must be types the
   * channel's codec can encode.
   */
  void sendActionNotification(Map<String, Object> msg) {
    if (eventSink != null) {
      Map<String, Object> event = new HashMap<>();
      event.put("method", "onActionNotification");
      event.put("ActionNotification", msg);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      actionNotification.add(msg);
    }
  }

  /**
   * Flattens a RemoteMessage into an onMessageReceived event. Returns true when a sink was
   * attached and the event was posted, and false when the message was buffered.
   */
  boolean sendMessage(RemoteMessage msg) {
    if (eventSink != null) {
      Map<String, Object> event = new HashMap<>();
      Map<String, Object> map = new HashMap<>();
      event.put("method", "onMessageReceived");
      event.put("RemoteMessage", map);
      map.put("collapse_key", msg.getCollapseKey());
      map.put("from", msg.getFrom());
      map.put("message_id", msg.getMessageId());
      map.put("message_type", msg.getMessageType());
      map.put("original_urgency", msg.getOriginalUrgency());
      map.put("urgency", msg.getUrgency());
      map.put("sent_time", msg.getSentTime());
      map.put("to", msg.getTo());
      map.put("ttl", msg.getTtl());
      map.put("data", msg.getDataOfMap());
      map.put("token", msg.getToken());
      // Notification schema参数
      Map<String, Object> notification = new HashMap<>();
      map.put("notification", notification);
      RemoteMessage.Notification notificationMsg = msg.getNotification();
      if (notificationMsg != null) {
        notification.put("body", notificationMsg.getBody());
        notification.put("body_localization_args", notificationMsg.getBodyLocalizationArgs());
        notification.put("body_localization_key", notificationMsg.getBodyLocalizationKey());
        notification.put("channel_id", notificationMsg.getChannelId());
        notification.put("click_action", notificationMsg.getClickAction());
        notification.put("color", notificationMsg.getColor());
        notification.put("icon", notificationMsg.getIcon());
        // Uri values are sent as strings, with null kept as null, because the standard channel
        // codec cannot encode Uri objects.
        notification.put("image_url", notificationMsg.getImageUrl() == null ? null : notificationMsg.getImageUrl().toString());
        notification.put("link", notificationMsg.getLink() == null ? null : notificationMsg.getLink().toString());
        notification.put("sound", notificationMsg.getSound());
        notification.put("tag", notificationMsg.getTag());
        notification.put("title", notificationMsg.getTitle());
        notification.put("title_localization_args", notificationMsg.getTitleLocalizationArgs());
        notification.put("title_localization_key", notificationMsg.getTitleLocalizationKey());
        notification.put("badge_number", notificationMsg.getBadgeNumber());
        notification.put("importance", notificationMsg.getImportance());
        notification.put("intent_url", notificationMsg.getIntentUri());
        notification.put("light_settings", notificationMsg.getLightSettings());
        notification.put("notify_id", notificationMsg.getNotifyId());
        notification.put("ticker", notificationMsg.getTicker());
        notification.put("vibrate_config", notificationMsg.getVibrateConfig());
        notification.put("visibility", notificationMsg.getVisibility());
        notification.put("when", notificationMsg.getWhen());
      }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (eventSink != null) {
            eventSink.success(event);
          }
        }
      });
    } else {
      messages.add(msg);
    }
    return eventSink != null;
  }

  @Override
  public void onCancel(Object arguments) {
    // The null check lets the plugin's detach call this even when no stream is open.
    if (eventSink != null) {
      eventSink.endOfStream();
      eventSink = null;
    }
  }

  /**
   * True only when the brand contains HUAWEI or HONOR, or the manufacturer contains HUAWEI (all
   * upper-cased first), and the ROM type is EMUI, and the EMUI API level is above 9. For example,
   * a level of "10" passes and "9" fails.
   */
  private boolean hasHuaweiCore() {
    String brand = getDeviceBrand();
    getSDKINT();

    // emui api level
    String emuiApi = getEMUIApi();
    // A missing or unreadable property yields "0", which fails the above-9 test.
    int emuiApiLevel = 0;
    if (emuiApi != null && !emuiApi.isEmpty()) {
      emuiApiLevel = Integer.parseInt(getEMUIApi());
    }
    StrategyConfig.ROM_TYPE romType = getRomType(context);
    return (brand.toUpperCase().indexOf("HUAWEI") != -1 || brand.toUpperCase().indexOf("HONOR") != -1 ||
        Build.MANUFACTURER.toUpperCase().indexOf("HUAWEI") != -1) &&
        romType == StrategyConfig.ROM_TYPE.EMUI && emuiApiLevel > 9;
  }

  private String getDeviceBrand() {
    return Build.BRAND;
  }

  private int getSDKINT() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Reads the property through reflection on android.os.SystemProperties, which is not part of the
   * public SDK. Any reflection failure is logged, and the default "0" is returned; a null or empty
   * value is also turned into "0".
   */
  public String getEMUIApi() {
    Class<?> clz;
    String emui = "0";
    try {
      clz = Class.forName("android.os.SystemProperties");
      Method method = clz.getDeclaredMethod("get", String.class);
      // The get method is static, so the receiver argument passed to invoke is ignored.
      emui = (String) method.invoke(clz, "ro.build.hw_emui_api_level");
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (emui == null || emui.equals("")) {
      emui = "0";
    }
    return emui;
  }

  // 厂商校验
  private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
  /**
   * Property keys whose presence alone marks a ROM family in getRomType; only the display-id key
   * also has its value checked.
   */
  private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
  private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
  private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
  private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
  private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
  private static final String KEY_FLYME_ID_FALG_KEY = "ro.build.display.id";
  private static final String KEY_FLYME_ID_FALG_VALUE_KEYWORD = "Flyme";
  private static final String KEY_FLYME_ICON_FALG = "persist.sys.use.flyme.icon";
  private static final String KEY_FLYME_SETUP_FALG = "ro.meizu.setupwizard.flyme";
  private static final String KEY_FLYME_PUBLISH_FALG = "ro.flyme.published";
  /**
   * Checks the keys in a fixed order: EMUI keys, then MIUI keys, then the three Flyme keys, then a
   * display id containing the Flyme keyword. The first match wins, and OTHER is returned if none
   * match. If reading the properties throws IOException, it falls back to the
   * SystemPropertiesProxy checks in the same order.
   */
  public StrategyConfig.ROM_TYPE getRomType(Context context) {
    StrategyConfig.ROM_TYPE curRomType = StrategyConfig.ROM_TYPE.OTHER;
    try {
      final BuildProperties prop = BuildProperties.newInstance();
      if (prop.containsKey(KEY_EMUI_VERSION_CODE) ||
          prop.containsKey(KEY_EMUI_API_LEVEL) ||
          prop.containsKey(KEY_EMUI_CONFIG_HW_SYS_VERSION)
      ) {
        return StrategyConfig.ROM_TYPE.EMUI;
      } else if (prop.containsKey(KEY_MIUI_VERSION_CODE) ||
          prop.containsKey(KEY_MIUI_VERSION_NAME) ||
          prop.containsKey(KEY_MIUI_INTERNAL_STORAGE)
      ) {
        return StrategyConfig.ROM_TYPE.MIUI;
      } else if (prop.containsKey(KEY_FLYME_ICON_FALG) ||
          prop.containsKey(KEY_FLYME_SETUP_FALG) ||
          prop.containsKey(KEY_FLYME_PUBLISH_FALG)
      ) {
        return StrategyConfig.ROM_TYPE.FLYME;
      } else if (prop.containsKey(KEY_FLYME_ID_FALG_KEY)) {
        // Having a display id is not enough on its own; its value must contain the keyword.
        final String romName = prop.getProperty(KEY_FLYME_ID_FALG_KEY);
        if (!TextUtils.isEmpty(romName) && romName.contains(KEY_FLYME_ID_FALG_VALUE_KEYWORD)) {
          return StrategyConfig.ROM_TYPE.FLYME;
        }
      }
    } catch (final IOException e) {
      if (SystemPropertiesProxy.isEMUI(context)) {
        curRomType = StrategyConfig.ROM_TYPE.EMUI;
      } else if (SystemPropertiesProxy.isMIUI(context)) {
        curRomType = StrategyConfig.ROM_TYPE.MIUI;
      } else if (SystemPropertiesProxy.isFlyme(context)) {
        curRomType = StrategyConfig.ROM_TYPE.FLYME;
      }
    }
    return curRomType;
  }

  /**
   * Runs the blocking getToken call on a new thread and posts the answer to the main thread. An
   * ApiException is answered with null, so Dart receives null instead of an error.
   */
  private void requestToken(MethodChannel.Result result) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String token = HmsInstanceId.getInstance(context).getToken(null, null);
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              result.success(token);
            }
          });
        } catch (ApiException e) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              result.success(null);
            }
          });
        }
      }
    }).start();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // hasHuaweiCore answers at once; requestToken answers later from its worker thread through the
    // main handler.
    switch (call.method) {
      case "hasHuaweiCore":
        result.success(hasHuaweiCore());
        break;
      case "requestToken":
        requestToken(result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }
}
