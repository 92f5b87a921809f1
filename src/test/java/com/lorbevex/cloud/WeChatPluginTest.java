/*
 * Attaches WeChatPlugin to a Host and calls its "we_chat_plugin" methods with the real WeChat SDK
 * but no WeChat app installed, so the SDK's install and support checks answer false. Whether a
 * request reached the SDK is read from the log line it writes when its signature check for sendReq
 * fails. WXEntryActivity is started with intents from fromWeChat, and its responses and requests
 * are expected on the "we_chat_event_plugin" stream, split by the listen argument "onResp" or
 * "onReq". Manifest metadata supplies the app id and secret; with the secret removed, no method
 * channel is registered.
 */
package com.lorbevex.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralenex.wechat.BaseReq;
import com.dralenex.wechat.WeChatPlugin;
import com.lorbevex.cloud.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static com.lorbevex.cloud.Host.list;
import static com.lorbevex.cloud.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat through the real SDK; the WeChat app itself is not on this device. */
@RunWith(RobolectricTestRunner.class)
public class WeChatPluginTest {
  private static final String WX = "we_chat_plugin";
  private final Context context = RuntimeEnvironment.getApplication();

  /** An intent as WeChat sends it back to the app, signed with the SDK's own checksum. */
  private static Intent fromWeChat(int command, Bundle message) {
    // The checksum extra below is computed from these same content, SDK version and sender values,
    // so they must stay in step with it.
    String content = "weixin://test";
    String sender = "com.tencent.mm";
    return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(message)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
        .putExtra("_mmessage_appPackage", sender)
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, sender))
        .putExtra("_wxapi_command_type", command);
  }

  /**
   * ShadowLog is not cleared between calls within a test, so a line from an earlier request also
   * makes this true.
   */
  private static boolean sdkWasAskedToSend() {
    return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("sendReq failed for wechat app signature check failed"));
  }

  @Test
  public void weChatAnswersFromTheManifestAndTheSdk() {
    Host host = new Host(new WeChatPlugin());
    assertEquals("wx1234567890abcdef", host.call(WX, "getAppId", null));
    assertEquals("sample-app-secret", host.call(WX, "getAppSecret", null));
    assertEquals(Build.SDK_INT, host.call(WX, "getApiVersion", null));
    assertEquals(false, host.call(WX, "isWXAppInstalled", null));
    assertEquals(false, host.call(WX, "isWXAppSupportApi", null));
    assertEquals(false, host.call(WX, "getWXAppInstallUrl", null));
    assertEquals(false, host.call(WX, "openWXApp", null));
    assertEquals(true, host.call(WX, "isLogOut", null));
    assertEquals("notImplemented", host.call(WX, "nope", null));
  }

  @Test
  public void sendReqHandsOnlyKnownRequestsToTheSdk() {
    Host host = new Host(new WeChatPlugin());
    // A list, or a map whose runtimeType names no known request, answers false and must leave no
    // SDK send line in the log.
    assertEquals(false, host.call(WX, "sendReq", list("SendAuthReq")));
    assertEquals(false, host.call(WX, "sendReq", map("runtimeType", "NoSuchReq")));
    assertTrue(!sdkWasAskedToSend());
    assertEquals(false, host.call(WX, "sendReq", map("runtimeType", "SendAuthReq", "scope", "snsapi_userinfo", "state", "s1")));
    assertTrue(sdkWasAskedToSend());
    assertEquals(false, host.call(WX, "sendResp", map("runtimeType", "SendAuthResp", "code", "c1")));
    // Clears the earlier sendReq line, so the check after pay sees only what the pay call logged.
    ShadowLog.clear();
    assertEquals(false, host.call(WX, "pay", map("appId", "wx1", "partnerId", "p", "prepayId", "pp", "packageValue", "Sign=WXPay",
        "nonceStr", "n", "timeStamp", 1700000000, "sign", "s")));
    assertTrue(sdkWasAskedToSend());
  }

  @Test
  public void sendAuthWrapperBuildsTheSdkRequestAndReadsItBack() {
    BaseReq wrapper = BaseReq.getBaseReq(SendAuth.Req.class);
    // getBaseReq builds the SDK request from the map; getBaseData must read runtimeType, scope,
    // state and transaction back unchanged, and checkArgs must accept the built request.
    SendAuth.Req req = (SendAuth.Req) wrapper.getBaseReq(map("runtimeType", "SendAuthReq", "scope", "snsapi_userinfo", "state", "s1", "transaction", "t1"));
    assertTrue(req.checkArgs());
    Map<String, Object> data = wrapper.getBaseData(req);
    assertEquals(list("SendAuthReq", "snsapi_userinfo", "s1", "t1"),
        list(data.get("runtimeType"), data.get("scope"), data.get("state"), data.get("transaction")));
    // For the ShowMessageFromWX wrapper an empty map yields null instead of a request.
    assertNull(BaseReq.getBaseReq(ShowMessageFromWX.Req.class).getBaseReq(map()));
  }

  @Test
  public void entryActivityHandsWeChatsAnswersToTheListeners() {
    Host host = new Host(new WeChatPlugin());
    // Both listeners sit on one event channel, told apart by argument, and are registered before
    // any activity starts so no answer goes unheard.
    List<Object> responses = host.listen("we_chat_event_plugin", "onResp");
    List<Object> requests = host.listen("we_chat_event_plugin", "onReq");
    Bundle pay = new Bundle();
    PayResp payResp = new PayResp();
    payResp.prepayId = "prepay-1";
    payResp.toBundle(pay);
    // Each command type is paired with the bundle built for it; the first two intents arrive in
    // onCreate, and the third through newIntent on an already created activity, so both entry
    // paths are covered.
    Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(5, pay)).create();
    Bundle auth = new Bundle();
    SendAuth.Resp authResp = new SendAuth.Resp();
    authResp.code = "code-1";
    authResp.toBundle(auth);
    Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(1, auth)).create();
    Bundle show = new Bundle();
    ShowMessageFromWX.Req showReq = new ShowMessageFromWX.Req();
    showReq.message = new WXMediaMessage();
    showReq.toBundle(show);
    Robolectric.buildActivity(WXEntryActivity.class).create().newIntent(fromWeChat(4, show));
    Host.idle();
    // Responses must arrive in the order the activities ran: the pay response first, then the auth
    // response.
    assertEquals(list("PayResp", "prepay-1"), list(((Map<?, ?>) responses.get(0)).get("runtimeType"), ((Map<?, ?>) responses.get(0)).get("prepayId")));
    assertEquals(list("SendAuthResp", "code-1"), list(((Map<?, ?>) responses.get(1)).get("runtimeType"), ((Map<?, ?>) responses.get(1)).get("code")));
    assertEquals("ShowMessageFromWXReq", ((Map<?, ?>) requests.get(0)).get("runtimeType"));
  }

  @Test
  public void refreshBroadcastRegistersTheAppAgain() {
    new Host(new WeChatPlugin());
    context.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    Host.idle();
    // The refresh broadcast must make the plugin log under "WeChat" a line ending with the
    // manifest's app id, showing it registered again.
    assertTrue(ShadowLog.getLogsForTag("WeChat").stream().anyMatch(item -> item.msg.endsWith("Receiver AppId=wx1234567890abcdef")));
  }

  @Test
  public void withoutTheManifestIdsNoChannelsOpen() {
    // Removing the secret before the Host is built means the plugin sees no secret when it
    // attaches and registers no method channel.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData.remove("WECHAT_APPSECRET");
    Host host = new Host(new WeChatPlugin());
    assertNull(host.engine.getDartExecutor().methodHandler(WX));
  }
}
