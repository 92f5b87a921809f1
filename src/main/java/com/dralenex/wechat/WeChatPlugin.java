/*
 * Bridges Flutter and the WeChat open SDK on Android. On attach it reads the app id and secret
 * from manifest meta-data, creates and registers the IWXAPI, opens the "we_chat_plugin" method
 * channel and the "we_chat_event_plugin" event channel, and listens for WeChat's refresh
 * broadcast. Dart calls go through onMethodCall to SDK calls, and request objects are built from
 * argument maps by reflection. Callbacks from WeChat come back through WXEntryActivity to the
 * static handleIntent. Its handler turns each request or response into a map and pushes it to the
 * onReq or onResp event sink, whichever the Dart listener selected. The static instance is the
 * only link from that activity to the attached plugin.
 */
package com.dralenex.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements both channel handlers itself, so one object serves method calls and both event
 * streams.
 */
public class WeChatPlugin implements FlutterPlugin
        , MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    //生命周期：onAttachedToEngine->onDetachedFromEngine
    private IWXAPI api;
    /**
     * Sinks stored by onListen; each stays null until Dart listens with the matching argument, and
     * until then the handler drops callbacks of that kind.
     */
    private EventChannel.EventSink onReq;
    private EventChannel.EventSink onResp;
    private MethodChannel.Result loginResult;
    private MethodChannel.Result payResult;
    /**
     * The last attached plugin; handleIntent does nothing while it is null, so WeChat callbacks
     * that arrive before the first attach are ignored.
     */
    private static WeChatPlugin instance;

    /**
     * Passed to api.handleIntent; the SDK calls onReq for requests WeChat sends to this app and
     * onResp for results of requests this app sent.
     */
    private IWXAPIEventHandler weChatHandler = new IWXAPIEventHandler() {

        @Override
        public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
            Log.v("WeChat", "android plugin：onReq=" + onReq);
            if (onReq != null) {
                // BaseReq here is the same-package wrapper type, not the SDK class, which is
                // always written fully qualified; the wrapper found for the request's runtime
                // class builds the map sent to Dart.
                BaseReq plugin = BaseReq.getBaseReq(baseReq.getClass());
                Map<String, Object> data = plugin.getBaseData(baseReq);
                onReq.success(data);
            }
        }

        @Override
        public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
            int errorCode = baseResp.errCode;
            Log.v("WeChat", "android plugin：onResp baseResp=" + baseResp.toString()
                    + ", --------errorCode=" + errorCode + ", type=" + baseResp.getType()
                    + ", openId=" + baseResp.openId + ", class=" + baseResp.getClass());

            // The switch only logs: on ERR_OK it logs the auth code, while denied, cancelled and
            // other codes do nothing, so every response is still forwarded below with its errCode
            // for Dart to inspect.
            switch (errorCode) {
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED:
                    //code拒绝
                    break;
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL:
                    //用户取消
                    break;
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK:
                    // 只有登录回调带 code
                    if (baseResp instanceof SendAuth.Resp) {
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        final String code = resp.code;
                        Log.v("WeChat", "android plugin：onResp code=" + code);
                    }
                    break;
                default:
                    break;
            }

            if (onResp != null) {
                // Pay responses are mapped here by hand rather than through a wrapper; the exact
                // class comparison sends a subclass of PayResp down the generic path.
                if (baseResp.getClass() == com.tencent.mm.opensdk.modelpay.PayResp.class) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("errCode", baseResp.errCode);
                    params.put("type", baseResp.getType());
                    params.put("openId", baseResp.openId);
                    params.put("prepayId", ((com.tencent.mm.opensdk.modelpay.PayResp) baseResp).prepayId);
                    params.put("returnKey", ((com.tencent.mm.opensdk.modelpay.PayResp) baseResp).returnKey);
                    params.put("extData", ((com.tencent.mm.opensdk.modelpay.PayResp) baseResp).extData);
                    params.put("errStr", baseResp.errStr);
                    // Strips the package, e.g. "com.tencent.mm.opensdk.modelpay.PayResp" becomes
                    // "PayResp", the same runtimeType key that dictionaryConvertObject reads from
                    // incoming maps.
                    params.put("runtimeType", baseResp.getClass().getName().replace("com.tencent.mm.opensdk.modelpay.", ""));
                    Log.v("WeChat", "android plugin：onResp map=" + params);
                    onResp.success(params);
                } else {
                    BaseResp plugin = BaseResp.getBaseResp(baseResp.getClass());
                    Map<String, Object> data = plugin.getBaseData(baseResp);
                    Log.v("WeChat", "android plugin：onResp data=" + data);
                    onResp.success(data);
                }
            }
        }
    };

    /**
     * Cached after the first successful lookup; it stays null when the meta-data is missing, and
     * then each call repeats the lookup.
     */
    private String weChatAppId = null;

    /**
     * Reads WECHAT_APPID from the application meta-data and returns null when the package is not
     * found or the key is absent.
     */
    private String getWeChatAppId(Context context) {
        if (weChatAppId != null) {
            return weChatAppId;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            return null;
        }
        String value = applicationInfo.metaData.getString("WECHAT_APPID");
        if (value == null) {
            return null;
        }
        // Strips the "com.dralenex.wechat:" prefix, e.g. "com.dralenex.wechat:abc" becomes "abc".
        weChatAppId = value.replace("com.dralenex.wechat:", "");
        return weChatAppId;
    }

    /**
     * Cached the same way as weChatAppId and returned by the getAppSecret method call.
     */
    private String weChatAppSecret = null;

    /**
     * Same lookup as getWeChatAppId, but for WECHAT_APPSECRET, with the same prefix stripped.
     */
    private String getWeChatAppSecret(Context context) {
        if (weChatAppSecret != null) {
            return weChatAppSecret;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            return null;
        }
        String value = applicationInfo.metaData.getString("WECHAT_APPSECRET");
        if (value == null) {
            return null;
        }
        weChatAppSecret = value.replace("com.dralenex.wechat:", "");
        return weChatAppSecret;
    }

    // WXEntryActivity 调用
    public static void handleIntent(Intent intent) {
        // Goes through the static instance because the activity holds no reference to the plugin;
        // the SDK parses the intent and dispatches it to weChatHandler.
        if (instance != null) {
            instance.api.handleIntent(intent, instance.weChatHandler);
        }
    }

    /**
     * Reacts to WeChat's refresh broadcast by registering the app id again, using the cached field
     * that onAttachedToEngine fills before it registers this receiver.
     */
    private BroadcastReceiver weChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("WeChat", "android plugin：Receiver AppId=" + weChatAppId);
            api.registerApp(weChatAppId);
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Set before the meta-data check, so it points at this plugin even when attach returns
        // early.
        instance = this;// 保存供handleIntent(intent)使用
        final Context context = binding.getApplicationContext();
        // Both values are required; without either, no channels are opened and no API is created,
        // so this plugin answers no Dart calls on these channels.
        if (getWeChatAppId(context) == null || getWeChatAppSecret(context) == null) {
            return;
        }
        Log.v("WeChat", "android plugin：onAttached AppId=" + weChatAppId);
        // These channel names must match the names used on the Dart side.
        final MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "we_chat_plugin");
        final EventChannel event = new EventChannel(binding.getBinaryMessenger(), "we_chat_event_plugin");
        event.setStreamHandler(this);
        channel.setMethodCallHandler(this);
        api = WXAPIFactory.createWXAPI(context, weChatAppId, true);
        // Registers the app at once, so the SDK can be used without waiting for a refresh
        // broadcast.
        api.registerApp(weChatAppId);
        // The receiver is registered on each attach, and detach unregisters it.
        context.registerReceiver(weChatReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // api is set only on an attach that registered the receiver.
        if (api != null) {
            binding.getApplicationContext().unregisterReceiver(weChatReceiver);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Only logs; the sinks stored by onListen stay set.
        Log.v("WeChat", "android plugin：onCancel arguments");
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.v("WeChat", "android plugin：onListen arguments=" + (arguments != null ? arguments.toString() : "null") + ", events=" + (events != null ? events.toString() : "null"));
        // The listen argument picks the sink to store, "onReq" or "onResp"; other values are
        // ignored, and a second listen with the same argument replaces the earlier sink.
        if (arguments.equals("onReq")) {
            onReq = events;
        } else if (arguments.equals("onResp")) {
            onResp = events;
        }
    }

    /**
     * Creates an empty wrapper object named by the map's runtimeType; the caller casts it and asks
     * it to build the SDK object from the same map.
     */
    private Object dictionaryConvertObject(Map<String, Object> dictionary) {
        // Concatenation turns a missing key into the text "null", which passes the empty check,
        // fails in Class.forName and so also yields null.
        String runtimeType = dictionary.get("runtimeType") + "";
        if (TextUtils.isEmpty(runtimeType)) return null;

        Object instance = null;
        try {
            // runtimeType names a wrapper class in com.dralenex.wechat, which needs a public
            // no-arg constructor; on failure this returns null.
            instance = Class.forName("com.dralenex.wechat." + runtimeType).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return instance;
    }

    private void sendReq(Object arguments, MethodChannel.Result result) {
        // Only an object whose class is exactly HashMap is accepted; null, other map types and a
        // failed conversion all answer false instead of an error.
        if (arguments != null && arguments.getClass() == HashMap.class) {
            final Map<String, Object> dictionary = (Map<String, Object>) arguments;
            BaseReq plugin = (BaseReq) dictionaryConvertObject(dictionary);
            if (plugin != null) {
                com.tencent.mm.opensdk.modelbase.BaseReq req = plugin.getBaseReq(dictionary);
                // Answers with the boolean from api.sendReq; the outcome of the request arrives
                // later as an onResp event.
                result.success(api.sendReq(req));
            } else {
                result.success(false);
            }
        } else {
            result.success(false);
        }
    }

    /**
     * Mirrors sendReq for responses this app sends back to WeChat, using the same-package BaseResp
     * wrappers.
     */
    private void sendResp(Object arguments, MethodChannel.Result result) {
        if (arguments != null && arguments.getClass() == HashMap.class) {
            final Map<String, Object> dictionary = (Map<String, Object>) arguments;
            BaseResp plugin = (BaseResp) dictionaryConvertObject(dictionary);
            if (plugin != null) {
                com.tencent.mm.opensdk.modelbase.BaseResp resp = plugin.getBaseResp(dictionary);
                result.success(api.sendResp(resp));
            } else {
                result.success(false);
            }
        } else {
            result.success(false);
        }
    }

    /**
     * Builds a PayReq directly from fixed map keys rather than through a wrapper; the payment
     * result arrives later on the onResp sink as the hand-built PayResp map.
     */
    private void pay(Object arguments, MethodChannel.Result result) {
        if (arguments != null && arguments.getClass() == HashMap.class) {
            final Map<String, Object> dictionary = (Map<String, Object>) arguments;
            com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
            req.appId = (String) dictionary.get("appId");
            req.partnerId = (String) dictionary.get("partnerId");
            req.prepayId = (String) dictionary.get("prepayId");
            req.packageValue = (String) dictionary.get("packageValue");
            req.nonceStr = (String) dictionary.get("nonceStr");
            // timeStamp is read as an Integer and turned into text, e.g. 12345 becomes "12345",
            // while a missing key gives "null".
            req.timeStamp = "" + (Integer) dictionary.get("timeStamp");
            req.sign = (String) dictionary.get("sign");

            final boolean results = api.sendReq(req);
            Log.v("WeChat", "android plugin：pay appId=" + req.appId
                    + ", partnerId=" + req.partnerId
                    + ", prepayId=" + req.prepayId
                    + ", packageValue=" + req.packageValue
                    + ", nonceStr=" + req.nonceStr
                    + ", timeStamp=" + req.timeStamp
                    + ", sign=" + req.sign
                    + ", ---results=" + results);
            result.success(results);
        } else {
            result.success(false);
        }
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        Log.v("WeChat", "android plugin：onMethodCall method=" + call.method);

        if ("isWXAppInstalled".equals(call.method)) {
            result.success(api.isWXAppInstalled());
        } else if ("isWXAppSupportApi".equals(call.method)) {
            // True when the installed WeChat reports a nonzero supported API level.
            result.success(api.getWXAppSupportAPI() != 0);
        } else if ("getWXAppInstallUrl".equals(call.method)) {
            // No install URL is offered here; this branch always answers false.
            result.success(false);
        } else if ("isLogOut".equals(call.method)) {
            // Unregisters the app from WeChat; weChatReceiver stays registered and registers the
            // app again on the next refresh broadcast.
            api.unregisterApp();
            result.success(true);
        } else if ("getApiVersion".equals(call.method)) {
            // The SDK's own version constant, not the level of the installed WeChat.
            result.success(com.tencent.mm.opensdk.constants.Build.SDK_INT);
        } else if ("openWXApp".equals(call.method)) {
            result.success(api.openWXApp());
        } else if ("getAppId".equals(call.method)) {
            // Both this and getAppSecret answer the cached values read during attach.
            result.success(weChatAppId);
        } else if ("getAppSecret".equals(call.method)) {
            result.success(weChatAppSecret);
        } else if ("sendReq".equals(call.method)) {
            sendReq(call.arguments, result);
        } else if ("sendResp".equals(call.method)) {
            sendResp(call.arguments, result);
        } else if ("pay".equals(call.method)) {
            pay(call.arguments, result);
        } else {
            result.notImplemented();
        }
    }
}
