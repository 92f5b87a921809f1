/*
 * Exercises the log plugin through Host's channel calls, once attached as an engine plugin and
 * once set up through registerWith. The first test expects integer answers, 0 for success and -1
 * once logging has exited, and then reads the file to see that only the line written while enabled
 * was kept, prefixed by its level in brackets. An unknown method answers notImplemented.
 */
package com.lorbevex.cloud;

import android.os.Build;

import com.dralenex.vsprintlogplugin.VsprintlogpluginPlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.lorbevex.cloud.Host.map;
import static org.junit.Assert.assertEquals;

/** The log plugin, attached to the engine or registered the old way. */
@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {
  private static final String LOG = "vsprintlogplugin";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void logWritesLinesWhileEnabledUntilExit() throws Exception {
    Host host = new Host(new VsprintlogpluginPlugin());
    File log = new File(tmp.getRoot(), "app.log");
    assertEquals("Android " + Build.VERSION.RELEASE, host.call(LOG, "getPlatformVersion", null));
    assertEquals(0, host.call(LOG, "EnablePrintLog", map("Path", log.getPath(), "Enable", 1)));
    assertEquals(0, host.call(LOG, "PrintLog", map("Text", "first", "Level", 2)));
    assertEquals(0, host.call(LOG, "ExitPrintLog", null));
    // After ExitPrintLog this call answers -1 and its text does not reach the file, as the
    // single-line read below shows.
    assertEquals(-1, host.call(LOG, "PrintLog", map("Text", "second", "Level", 2)));
    assertEquals(List.of("[2] first"), Files.readAllLines(log.toPath()));
    assertEquals("notImplemented", host.call(LOG, "nope", null));
  }

  @Test
  public void registerWithServesTheSameCalls() {
    Host host = new Host();
    // The lambda hands the engine's own executor to registerWith, so host.call reaches the channel
    // it sets up without attaching the plugin.
    VsprintlogpluginPlugin.registerWith(() -> host.engine.getDartExecutor());
    // The expected encoding of a text with a non-ASCII character is fixed here, so any change to
    // how LogTextEnc encodes bytes shows up.
    assertEquals("6869e4bda0", host.call(LOG, "LogTextEnc", map("Text", "hi你")));
  }
}
