/*
 * Bridges the MiPush client to Flutter through one shared instance that handles both method calls
 * and the event stream. Each send method hops to the main thread, then either emits a map on the
 * event sink or, with no listener attached, buffers the token or message. onListen later replays
 * these buffers. Method calls return the registration id, or whether the device looks like a
 * Xiaomi phone on MIUI. That check uses the brand, the manufacturer and ROM detection from build
 * properties.
 */
package com.dralenex.xiaomi_push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dralenex.xiaomi_push.StrategyConfig.ROM_TYPE;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class XiaomiPushChannel implements EventChannel.StreamHandler,  MethodChannel.MethodCallHandler {
    /**
     * Stays null until setApplicationContext runs; requestToken and hasMiCore read it.
     */
    private Context context = null;
    private static XiaomiPushChannel instance;
    private EventChannel.EventSink eventSink;
    /**
     * Hold messages that arrived with no event sink. A list is emptied completely once it passes
     * 10 entries: adding an 11th makes its size 11, which clears it to 0, so each list keeps 0 to
     * 10 messages for replay.
     */
    private ArrayList<MiPushMessage> notificationMessages = new ArrayList<>();
    private ArrayList<MiPushMessage> actionNotificationMessages = new ArrayList<>();
    private ArrayList<MiPushMessage> transmitMessages= new ArrayList<>();
    /**
     * Buffer updates and sink emissions are posted here, so they run on the main thread, where
     * Flutter also calls onListen and onCancel.
     */
    private Handler mainHandler =new  Handler(Looper.getMainLooper());

    /**
     * Property keys whose presence marks a ROM family in getRomType; the EMUI API level key is
     * also read for its value by getEMUIApi.
     */
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
    private static final String KEY_FLYME_ID_FALG_KEY = "ro.build.display.id";
    private static final String KEY_FLYME_ID_FALG_VALUE_KEYWORD = "Flyme";
    private static final String KEY_FLYME_ICON_FALG = "persist.sys.use.flyme.icon";
    private static final String KEY_FLYME_SETUP_FALG = "ro.meizu.setupwizard.flyme";
    private static final String KEY_FLYME_PUBLISH_FALG = "ro.flyme.published";

    private XiaomiPushChannel(){

    }

    static XiaomiPushChannel getInstance(){
        if(instance == null){
            instance = new XiaomiPushChannel();
        }
        return instance;
    }

    void setApplicationContext(Context context){
        this.context = context;
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        // A new listener replaces the old one, and the previous stream is ended first so the
        // earlier subscriber gets a done event.
        if(this.eventSink != null){
            this.eventSink.endOfStream();
            this.eventSink = null;
        }
        this.eventSink = eventSink;
        // deliver everything buffered while no listener was attached
        if(this.newToken != null){
            sendToken(this.newToken);
            this.newToken = null;
        }
        // Replay order is token, notifications, pass-through messages, then tapped notifications.
        // Each send only posts a runnable, so delivery happens after this method has cleared the
        // lists. Since the sink is already set, the messages are emitted; if onCancel runs before
        // the posts execute, they land back in the buffers instead.
        if(this.notificationMessages.size() > 0){
            for (int i = 0, len = this.notificationMessages.size(); i < len ; i++) {
                MiPushMessage message = this.notificationMessages.get(i);
                sendNotification(message);
            }
            this.notificationMessages.clear();
        }
        if(transmitMessages.size() > 0){
            for (int i = 0, len = transmitMessages.size(); i < len ; i++) {
                MiPushMessage message = this.transmitMessages.get(i);
                sendMessage(message);
            }
            this.transmitMessages.clear();
        }
        if(actionNotificationMessages.size() > 0){
            for (int i = 0, len = actionNotificationMessages.size(); i < len ; i++) {
                MiPushMessage message = this.actionNotificationMessages.get(i);
                sendActionNotificationMessages(message);
            }
            this.actionNotificationMessages.clear();
        }
    }

    /**
     * Only the latest token is kept while no listener exists; a second token overwrites the first.
     */
    private String newToken;
    /**
     * Every event map carries a method key naming the callback plus its payload; here that is
     * onNewToken with the token string.
     */
    void sendToken(final String token){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(eventSink != null){
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("method", "onNewToken");
                    event.put("token", token);
                    eventSink.success(event);
                }else{
                    newToken = token;
                }
            }
        });
    }

    /**
     * Emitted as onNotificationReceived, with the converted message under RemoteMessage; buffering
     * follows the 10-entry rule above.
     */
    void sendNotification(final MiPushMessage notificationMessage){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(eventSink != null){
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("method", "onNotificationReceived");
                    event.put("RemoteMessage", messageToMap(notificationMessage));
                    eventSink.success(event);
                }else{
                    notificationMessages.add(notificationMessage);
                    if(notificationMessages.size() > 10){
                        notificationMessages.clear();
                    }
                }
            }
        });
    }

    /**
     * Called by the plugin with messages found in an activity intent, and emitted as
     * onActionNotificationMessages.
     */
    public void sendActionNotificationMessages(final MiPushMessage notificationMessage){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(eventSink != null){
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("method", "onActionNotificationMessages");
                    event.put("RemoteMessage", messageToMap(notificationMessage));
                    eventSink.success(event);
                }else{
                    actionNotificationMessages.add(notificationMessage);
                    if(actionNotificationMessages.size() > 10){
                        actionNotificationMessages.clear();
                    }
                }
            }
        });
    }

    /**
     * Pass-through messages go out as onMessageReceived.
     */
    void sendMessage(final MiPushMessage transmitMessage){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(eventSink != null){
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("method", "onMessageReceived");
                    event.put("RemoteMessage", messageToMap(transmitMessage));
                    eventSink.success(event);
                }else{
                    transmitMessages.add(transmitMessage);
                    if(transmitMessages.size() > 10){
                        transmitMessages.clear();
                    }
                }
            }
        });
    }

    /**
     * Copies the message getters into a map with snake_case keys. Conversion runs inside the
     * posted runnable, so a buffered message is converted only when it is finally emitted.
     */
    private  HashMap<String, Object> messageToMap(MiPushMessage message){
        HashMap<String, Object> map = new  HashMap<String, Object>();
        map.put("alias",message.getAlias());
        map.put("category",message.getCategory());
        map.put("content",message.getContent());
        map.put("description",message.getDescription());
        map.put("extra",message.getExtra());
        map.put("message_id",message.getMessageId());
        map.put("message_type",message.getMessageType());
        map.put("notify_id",message.getNotifyId());
        map.put("notify_type",message.getNotifyType());
        map.put("pass_through",message.getPassThrough());
        map.put("title",message.getTitle());
        map.put("topic",message.getTopic());
        map.put("user_account",message.getUserAccount());
        return map;
    }

    /**
     * Ends the stream and drops the sink, after which the send methods buffer again. The plugin
     * also calls this with a null argument when detached from the engine.
     */
    @Override
    public void onCancel(Object o) {
        if(eventSink != null){
            eventSink.endOfStream();
            eventSink = null;
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Unknown method names answer notImplemented.
        switch (call.method){
            case "requestToken":
                requestToken(result);
                break;
            case "hasMiCore":
                result.success(hasMiCore());
                break;
            default: result.notImplemented();
        }

    }

    /**
     * Answers synchronously with the SDK's stored registration id for the application context.
     */
    private void requestToken(@NonNull MethodChannel.Result result){
        result.success(MiPushClient.getRegId(context));
    }

    /**
     * True when the brand or the manufacturer contains XIAOMI, ignoring case, and the detected ROM
     * is MIUI. For example, brand Redmi with manufacturer Xiaomi matches through the manufacturer,
     * so a MIUI ROM yields true. The same phone detected as EMUI yields false, because getRomType
     * tests EMUI keys first.
     */
    private boolean hasMiCore(){
        String deviceBrand = getDeviceBrand();
        int apiLevel = getSDKINT();
        String emuiApiLevelStr = getEMUIApi();
        int emuiApiLevel = 0;
        if (emuiApiLevelStr != null && !emuiApiLevelStr.isEmpty()) {
            emuiApiLevel = Integer.parseInt(getEMUIApi());
        }
        ROM_TYPE romType = getRomType(context);
        return (deviceBrand.toUpperCase().indexOf("XIAOMI") != -1 || Build.MANUFACTURER.toUpperCase().indexOf("XIAOMI") != -1)
                && romType == ROM_TYPE.MIUI;
    }

    /**
     * Same shape as hasMiCore with other brand names, but it also requires an EMUI ROM and an EMUI
     * API level above 9. A property value of 10 passes, 9 fails, and a missing property becomes 0
     * and fails.
     */
    private boolean hasHuaweiCore(){
        String deviceBrand = getDeviceBrand();
        int apiLevel = getSDKINT();
        String emuiApiLevelStr = getEMUIApi();
        int emuiApiLevel = 0;
        if (emuiApiLevelStr != null && !emuiApiLevelStr.isEmpty()) {
            emuiApiLevel = Integer.parseInt(getEMUIApi());
        }
        ROM_TYPE romType = getRomType(context);
        return (deviceBrand.toUpperCase().indexOf("HUAWEI") != -1 || deviceBrand.toUpperCase().indexOf("HONOR") != -1 || Build.MANUFACTURER.toUpperCase().indexOf("HUAWEI") != -1)
                && romType == ROM_TYPE.EMUI
                && emuiApiLevel > 9;
    }

    private String getDeviceBrand(){
        return Build.BRAND;
    }

    private int getSDKINT(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Calls the static SystemProperties.get(String) by reflection; the class object passed as
     * receiver is ignored for a static method. Any exception, a null or an empty result gives "0",
     * so the returned string is never null or empty.
     */
    public String getEMUIApi() {
        String apiLevel = "0";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[] { String.class });
            apiLevel = (String)getMethod.invoke(classType, new Object[] { KEY_EMUI_API_LEVEL });

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (apiLevel == null || apiLevel.equals("")) {
            apiLevel = "0";
        }
        return apiLevel;
    }

    /**
     * Checks build properties in a fixed order: EMUI keys, then MIUI keys, then Flyme flag keys,
     * then a display id containing Flyme. The first match wins, and no match gives OTHER. For
     * example, a display id naming Flyme with no Flyme flag keys still yields FLYME through the
     * last branch.
     */
    public ROM_TYPE getRomType(Context context) {
        ROM_TYPE type = ROM_TYPE.OTHER;

        try {
            BuildProperties prop = BuildProperties.newInstance();
            if ((prop.containsKey(KEY_EMUI_VERSION_CODE))
                    || (prop.containsKey(KEY_EMUI_API_LEVEL))
                    || (prop.containsKey(KEY_EMUI_CONFIG_HW_SYS_VERSION))) {
                return ROM_TYPE.EMUI;
            } else if ((prop.containsKey(KEY_MIUI_VERSION_CODE))
                    || (prop.containsKey(KEY_MIUI_VERSION_NAME))
                    || (prop.containsKey(KEY_MIUI_INTERNAL_STORAGE))) {
                return ROM_TYPE.MIUI;
            } else if ((prop.containsKey(KEY_FLYME_ICON_FALG))
                    || (prop.containsKey(KEY_FLYME_SETUP_FALG))
                    || (prop.containsKey(KEY_FLYME_PUBLISH_FALG))) {
                return ROM_TYPE.FLYME;
            } else if (prop.containsKey(KEY_FLYME_ID_FALG_KEY)) {
                String val = prop.getProperty(KEY_FLYME_ID_FALG_KEY);
                if ((!TextUtils.isEmpty(val))
                        && (val.contains(KEY_FLYME_ID_FALG_VALUE_KEYWORD))) {
                    return ROM_TYPE.FLYME;
                }

            }
            return type;
        } catch (IOException e) {
            // build.prop not readable, fall back to system property checks
            if (SystemPropertiesProxy.isEMUI(context))
            {
                return ROM_TYPE.EMUI;
            }
            else if (SystemPropertiesProxy.isMIUI(context))
            {
                return ROM_TYPE.MIUI;
            }
            else if (SystemPropertiesProxy.isFlyme(context))
            {
                return ROM_TYPE.FLYME;
            }

        }
        // Reached only when building the properties threw IOException and none of the proxy checks
        // matched.
        return type;
    }
}
