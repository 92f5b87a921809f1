/*
 * Attaches the Getui, Huawei and Xiaomi push plugins to a Host engine and drives their vendor
 * callbacks (service methods, the Xiaomi receiver, launch and new intents) to check method answers
 * and the events each sends on its "<name>/event" stream. Events are maps with a "method" key and,
 * for messages, a nested "RemoteMessage" map, read back through field and remote. Callbacks post
 * their events to the main looper, so each test runs Host.idle before reading the lists
 * Host.listen returned. The channel classes keep static singletons, cleared before every test so
 * buffers and listeners from one test do not leak into the next.
 */
package com.lorbevex.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dralenex.getui_push.GetuiPushChannel;
import com.dralenex.getui_push.GetuiPushPlugin;
import com.dralenex.getui_push.GetuiPushService;
import com.dralenex.huawei_push.HuaweiPushChannel;
import com.dralenex.huawei_push.HuaweiPushPlugin;
import com.dralenex.huawei_push.HuaweiPushService;
import com.dralenex.xiaomi_push.XiaomiMessageReceiver;
import com.dralenex.xiaomi_push.XiaomiPushChannel;
import com.dralenex.xiaomi_push.XiaomiPushPlugin;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.lorbevex.cloud.Host.await;
import static com.lorbevex.cloud.Host.list;
import static com.lorbevex.cloud.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Getui, Huawei and Xiaomi channels, from attach to their events. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Without these resets a channel built in an earlier test, with its buffered events and old
    // sink, would be reused here.
    Host.resetSingleton(GetuiPushChannel.class);
    Host.resetSingleton(HuaweiPushChannel.class);
    Host.resetSingleton(XiaomiPushChannel.class);
  }

  /**
   * Only the message id varies between these notifications, so tests tell events apart by the
   * "message_id" inside "RemoteMessage".
   */
  private static GTNotificationMessage notification(String id) {
    return new GTNotificationMessage(id, "task", "title", "content", "app", "cid", "pkg");
  }

  /**
   * The payload goes in as UTF-8 bytes; the first test expects the event to carry it back as the
   * same string, non-ASCII text included.
   */
  private static GTTransmitMessage transmit(String payload) {
    return new GTTransmitMessage("m", "task", payload.getBytes(StandardCharsets.UTF_8), "p", "app", "cid", "pkg");
  }

  /**
   * Casts the event to a map, so calling it on the "endOfStream" string throws ClassCastException.
   */
  private static Object field(Object event, String key) {
    return ((Map<?, ?>) event).get(key);
  }

  /**
   * Reads from the nested "RemoteMessage" map; an event without that key makes the outer get
   * return null and this call throw NullPointerException.
   */
  private static Object remote(Object event, String key) {
    return ((Map<?, ?>) field(event, "RemoteMessage")).get(key);
  }

  @Test
  public void getuiAnswersItsClientIdAndTurnsServiceCallbacksIntoEvents() {
    Host host = new Host(new GetuiPushPlugin());
    // The client id is checked non-null first, so the equality below cannot pass on two nulls.
    assertNotNull(PushManager.getInstance().getClientid(context));
    assertEquals(PushManager.getInstance().getClientid(context), host.call("getui_push", "requestToken", null));
    // The listener is registered before any callback, so the four events below arrive live and in
    // call order, not from a buffer.
    List<Object> events = host.listen("getui_push/event", null);
    GetuiPushService service = Robolectric.setupService(GetuiPushService.class);
    service.onReceiveClientId(service, "cid-1");
    service.onReceiveMessageData(service, transmit("你好"));
    service.onNotificationMessageArrived(service, notification("n1"));
    service.onNotificationMessageClicked(service, notification("n2"));
    // Each callback posts its event; this idle runs those posts before the list is read.
    Host.idle();
    assertEquals(map("method", "onNewToken", "token", "cid-1"), events.get(0));
    assertEquals("你好", remote(events.get(1), "payload"));
    assertEquals(list("onNotificationReceived", "n1"), list(field(events.get(2), "method"), remote(events.get(2), "message_id")));
    assertEquals(list("onActionNotificationMessages", "n2"), list(field(events.get(3), "method"), remote(events.get(3), "message_id")));
  }

  /**
   * All callbacks here fire before any listener exists. The expected 12 events are 1 token (only
   * "new", the later id), 10 arrivals and 1 click at index 11, so the count leaves no room for any
   * of the eleven transmit messages.
   */
  @Test
  public void getuiBuffersUpToTenOfEachUntilAListenerComesAndANewListenerReplacesTheOld() throws Exception {
    Host host = new Host(new GetuiPushPlugin());
    GetuiPushService service = Robolectric.setupService(GetuiPushService.class);
    service.onReceiveClientId(service, "old");
    service.onReceiveClientId(service, "new");
    for (int i = 0; i < 10; i++) {
      service.onNotificationMessageArrived(service, notification("n" + i));
    }
    for (int i = 0; i < 11; i++) {
      service.onReceiveMessageData(service, transmit("t" + i));
    }
    service.onNotificationMessageClicked(service, notification("c"));
    List<Object> first = host.listen("getui_push/event", null);
    assertEquals(1 + 10 + 1, first.size());
    assertEquals("new", field(first.get(0), "token"));
    assertEquals("onActionNotificationMessages", field(first.get(11), "method"));
    // A second listen ends the first stream with "endOfStream", and the new list starts empty:
    // buffered events are not replayed to it.
    List<Object> second = host.listen("getui_push/event", null);
    assertEquals("endOfStream", first.get(first.size() - 1));
    assertTrue(second.isEmpty());
  }

  /**
   * Each service posts an event while its stream is live, then the stream is cancelled before idle
   * runs the post; each list must hold only the "endOfStream" its cancel sends, so a post queued
   * before the cancel must not reach the old sink.
   */
  @Test
  public void aStreamCancelledBeforeItsPostedEventRunsGetsNothingMore() {
    Host host = new Host(new GetuiPushPlugin(), new HuaweiPushPlugin());
    List<Object> getui = host.listen("getui_push/event", null);
    List<Object> huawei = host.listen("huawei_push/event", null);
    GetuiPushService getuiService = Robolectric.setupService(GetuiPushService.class);
    HuaweiPushService huaweiService = Robolectric.setupService(HuaweiPushService.class);
    getuiService.onReceiveClientId(getuiService, "cid-1");
    huaweiService.onMessageReceived(new RemoteMessage(new Bundle()));
    host.engine.getDartExecutor().streamHandler("getui_push/event").onCancel(null);
    host.engine.getDartExecutor().streamHandler("huawei_push/event").onCancel(null);
    Host.idle();
    assertEquals(list(list("endOfStream"), list("endOfStream")), list(getui, huawei));
  }

  @Test
  public void huaweiAnswersCoreAndTokenAndSendsServiceAndIntentEvents() {
    Intent launch = new Intent().putExtra("_push_msgid", "m1").putExtra("title", "launch");
    // The launch intent carries "_push_msgid"; once the activity is attached, the plugin is
    // expected to send all its extras as a map in the first event.
    Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
    Host host = new Host(new HuaweiPushPlugin());
    host.engine.attachToActivity(activity);
    // Without the "com.huawei.hwid" package and a Huawei ROM, hasHuaweiCore answers false and
    // requestToken null; after the package is installed, requestToken must return a token.
    assertEquals(false, host.call("huawei_push", "hasHuaweiCore", null));
    assertNull(host.call("huawei_push", "requestToken", null));
    PackageInfo hmsCore = new PackageInfo();
    hmsCore.packageName = "com.huawei.hwid";
    shadowOf(context.getPackageManager()).installPackage(hmsCore);
    Object token = host.call("huawei_push", "requestToken", null);
    assertNotNull(token);

    List<Object> events = host.listen("huawei_push/event", null);
    assertEquals(map("method", "onActionNotification", "ActionNotification", map("_push_msgid", "m1", "title", "launch")), events.get(0));
    HuaweiPushService service = Robolectric.setupService(HuaweiPushService.class);
    service.onNewToken("t2");
    Bundle data = new Bundle();
    data.putString("k", "v");
    Bundle message = new Bundle();
    message.putString("message_id", "r1");
    message.putBundle("data", data);
    service.onMessageReceived(new RemoteMessage(message));
    // The intent without "_push_msgid" must produce no event: the total stays four, and the "m2"
    // intent becomes event 3 with its extras alone.
    host.engine.onNewIntent(new Intent().putExtra("other", "x"));
    host.engine.onNewIntent(new Intent().putExtra("_push_msgid", "m2"));
    Host.idle();
    assertEquals(map("method", "onNewToken", "token", "t2"), events.get(1));
    assertEquals(list("r1", map("k", "v")), list(remote(events.get(2), "message_id"), remote(events.get(2), "data")));
    assertEquals(map("_push_msgid", "m2"), field(events.get(3), "ActionNotification"));
    assertEquals(4, events.size());
  }

  /**
   * Traced in order: the HONOR brand alone gives false, EMUI level 9 still false, 21 true;
   * switching the brand to google gives false, and a HUAWEI manufacturer gives true again with
   * level 21 still set.
   */
  @Test
  public void huaweiCoreNeedsTheBrandAnEmuiRomAndApiLevelAboveNine() {
    Host host = new Host(new HuaweiPushPlugin());
    ShadowBuild.setBrand("HONOR");
    assertEquals(false, host.call("huawei_push", "hasHuaweiCore", null));
    ShadowSystemProperties.override("ro.build.hw_emui_api_level", "9");
    assertEquals(false, host.call("huawei_push", "hasHuaweiCore", null));
    ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
    assertEquals(true, host.call("huawei_push", "hasHuaweiCore", null));
    ShadowBuild.setBrand("google");
    assertEquals(false, host.call("huawei_push", "hasHuaweiCore", null));
    ShadowBuild.setManufacturer("HUAWEI");
    assertEquals(true, host.call("huawei_push", "hasHuaweiCore", null));
  }

  @Test
  public void xiaomiRegistersFromTheManifestAndSendsReceiverAndIntentEvents() {
    MiPushMessage tapped = new MiPushMessage();
    tapped.setMessageId("launch");
    // The MiPushMessage under "key_message" in the launch intent is expected as event 0, reported
    // as a notification tap.
    Activity activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("key_message", tapped)).setup().get();
    Host host = new Host(new XiaomiPushPlugin());
    host.engine.attachToActivity(activity);
    // A registration id must exist right after attach, so requestToken's equality check cannot
    // pass on two nulls.
    assertNotNull(MiPushClient.getRegId(context));
    assertEquals(MiPushClient.getRegId(context), host.call("xiaomi_push", "requestToken", null));
    // hasMiCore is false by default and becomes true once the brand is Xiaomi and the MIUI version
    // property is set.
    assertEquals(false, host.call("xiaomi_push", "hasMiCore", null));
    ShadowBuild.setBrand("Xiaomi");
    ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
    assertEquals(true, host.call("xiaomi_push", "hasMiCore", null));

    List<Object> events = host.listen("xiaomi_push/event", null);
    XiaomiMessageReceiver receiver = new XiaomiMessageReceiver();
    // This register result has a code other than ErrorCode.SUCCESS and must send no event; event 1
    // is the token "reg-2" from the successful result's argument list.
    receiver.onReceiveRegisterResult(context, new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, 70000001, Collections.emptyList()));
    receiver.onReceiveRegisterResult(context, new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, ErrorCode.SUCCESS, Arrays.asList("reg-2")));
    MiPushMessage message = new MiPushMessage();
    message.setContent("hello");
    receiver.onReceivePassThroughMessage(context, message);
    receiver.onNotificationMessageArrived(context, message);
    receiver.onNotificationMessageClicked(context, message);
    MiPushMessage again = new MiPushMessage();
    again.setMessageId("new-intent");
    host.engine.onNewIntent(new Intent().putExtra("key_message", again));
    Host.idle();
    assertEquals(list("onActionNotificationMessages", "launch"), list(field(events.get(0), "method"), remote(events.get(0), "message_id")));
    assertEquals(map("method", "onNewToken", "token", "reg-2"), events.get(1));
    assertEquals(list("onMessageReceived", "hello"), list(field(events.get(2), "method"), remote(events.get(2), "content")));
    assertEquals("onNotificationReceived", field(events.get(3), "method"));
    assertEquals("onActionNotificationMessages", field(events.get(4), "method"));
    assertEquals("new-intent", remote(events.get(5), "message_id"));
  }

  @Test
  public void xiaomiWithoutItsMetaDataOpensNoChannels() {
    // The app key is removed from the package's metadata before the Host is built, since the
    // plugin attaches there; afterwards neither channel may be registered.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData.remove("XIAOMI_APPKEY");
    Host host = new Host(new XiaomiPushPlugin());
    assertNull(host.engine.getDartExecutor().methodHandler("xiaomi_push"));
    assertNull(host.engine.getDartExecutor().streamHandler("xiaomi_push/event"));
  }

  /**
   * Eleven arrivals and one pass-through are sent before any listener; the listener must get
   * exactly one event, the pass-through, so none of the eleven arrivals is replayed.
   */
  @Test
  public void xiaomiBuffersEventsUntilAListenerComes() {
    Host host = new Host(new XiaomiPushPlugin());
    XiaomiMessageReceiver receiver = new XiaomiMessageReceiver();
    for (int i = 0; i < 11; i++) {
      receiver.onNotificationMessageArrived(context, new MiPushMessage());
    }
    receiver.onReceivePassThroughMessage(context, new MiPushMessage());
    Host.idle();
    List<Object> events = host.listen("xiaomi_push/event", null);
    Host.idle();
    assertEquals(1, events.size());
    assertEquals("onMessageReceived", field(events.get(0), "method"));
  }
}
