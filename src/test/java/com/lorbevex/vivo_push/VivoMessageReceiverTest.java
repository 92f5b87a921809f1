/*
 * Drives VivoMessageReceiver's callbacks directly under Robolectric and checks two things: a
 * tapped notification's params must appear as JSON at the end of a log line tagged lorbevex, and a
 * received reg id must be stored in VivoPushRegId's shared instance.
 */
package com.lorbevex.vivo_push;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The vivo receiver's notification tap and reg id. */
@RunWith(RobolectricTestRunner.class)
public class VivoMessageReceiverTest {
  @Test
  public void tapIsLoggedAsJsonAndTheRegIdIsKept() {
    Context context = RuntimeEnvironment.getApplication();
    VivoMessageReceiver receiver = new VivoMessageReceiver();
    // A single-entry map keeps the expected JSON free of any key-order question.
    receiver.onNotificationMessageClicked(context, new UPSNotificationMessage(Map.of("page", "alarm")));
    assertTrue(ShadowLog.getLogsForTag("lorbevex").stream().anyMatch(item -> item.msg.endsWith("{\"page\":\"alarm\"}")));
    receiver.onReceiveRegId(context, "reg-9");
    assertEquals("reg-9", VivoPushRegId.getInstance().regId);
  }
}
