/*
 * Starts the OPPO tap activity and the two OPPO message services through Robolectric, as the
 * system would, and checks what they do. The activity is expected to relaunch the app's main entry
 * with its intent extras serialized to JSON under both "key_message" and "content", or only finish
 * when the intent has no extras. In either case it must finish itself. The services are checked
 * through the lines they log under the "DataMessageCallback" tag, read from ShadowLog in call
 * order.
 */
package com.lorbevex.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.heytap.msp.push.mode.DataMessage;
import com.lorbevex.oppo_push.AppPushMessageService;
import com.lorbevex.oppo_push.PushMessageService;
import com.lorbevex.push.oppo.OppoPushCallBackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OPPO's notification tap and data messages, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushComponentsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void oppoTapRelaunchesTheAppWithItsExtrasAsJson() throws Exception {
    Intent tap = new Intent().putExtra("id", "42").putExtra("title", "hi");
    // create alone runs onCreate, where the activity must start the relaunch and finish; later
    // lifecycle steps are not needed for these checks.
    Activity activity = Robolectric.buildActivity(OppoPushCallBackActivity.class, tap).create().get();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, started.getAction());
    assertEquals(context.getPackageName(), started.getPackage());
    // The JSON string must parse and hold each extra as a string field, "id" and "title" here.
    JSONObject json = new JSONObject(started.getStringExtra("key_message"));
    assertEquals("42", json.getString("id"));
    assertEquals("hi", json.getString("title"));
    assertEquals(started.getStringExtra("key_message"), started.getStringExtra("content"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void oppoTapWithoutExtrasOnlyFinishes() {
    Activity activity = Robolectric.buildActivity(OppoPushCallBackActivity.class, new Intent()).create().get();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void oppoServicesTakeDataMessages() {
    Robolectric.setupService(AppPushMessageService.class).processMessage(context, new DataMessage("first"));
    Robolectric.setupService(PushMessageService.class).processMessage(context, new DataMessage("second"));
    // ShadowLog keeps entries in the order written, so this list checks both the messages and that
    // the first service logged first.
    List<String> logged = ShadowLog.getLogsForTag("DataMessageCallback").stream().map(item -> item.msg).collect(Collectors.toList());
    assertEquals(List.of("data message: first", "data message: second"), logged);
  }
}
