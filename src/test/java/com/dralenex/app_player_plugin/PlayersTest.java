/*
 * Exercises the live, TF card and local player channels end to end through Host, which carries
 * calls and stream listens to one AppPlayerPlugin and collects what it sends. Each test listens
 * first, so events from later calls land in a list. It then checks answers, event lists, and the
 * files a screenshot, clip or save writes into a temporary folder. Some tests call the plugin's
 * callbacks directly, then run the main looper with Host.idle to see which posted events arrive.
 * ShadowAudioRecord feeds the microphone, and one test wraps the engine's texture registry to
 * track which textures stay registered.
 */
package com.dralenex.app_player_plugin;

import android.graphics.SurfaceTexture;
import android.os.Build;

import com.dralenex.AppPlayerPluginJNI;
import com.lorbevex.cloud.Host;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.TextureRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static com.lorbevex.cloud.Host.await;
import static com.lorbevex.cloud.Host.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The live, TF card and local players, through their channels. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
  /**
   * Each player family has its own method channel; its events come on the same name plus "/event".
   */
  private static final String LIVE = "app_player_plugin";
  private static final String TF = "app_tf_card_player_plugin";
  private static final String LOCAL = "app_local_player_plugin";
  /** A client handle as Dart sends it: past the int range, so the codec gives a Long. */
  private static final long CLIENT = 5_000_000_001L;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Kept as a field so tests can call its callbacks directly, as the native side would.
   */
  private final AppPlayerPlugin plugin = new AppPlayerPlugin();
  private Host host;
  private File video;

  @Before
  public void setUp() throws IOException {
    host = new Host(plugin);
    // 100,000 bytes of seeded random data that the players are given as the video file.
    video = file("video.mp4", 100_000);
  }

  @After
  public void tearDown() {
    // Drops the microphone source one test sets, so it does not reach later tests.
    ShadowAudioRecord.clearSource();
  }

  private File file(String name, int size) throws IOException {
    byte[] data = new byte[size];
    // Seeding with the size makes the content repeatable: two files of one size hold the same
    // bytes.
    new Random(size).nextBytes(data);
    return Files.write(new File(tmp.getRoot(), name).toPath(), data).toFile();
  }

  private static byte[] bytes(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  private static Object last(List<Object> events) {
    // null for an empty list lets await predicates compare before any event arrives.
    return events.isEmpty() ? null : events.get(events.size() - 1);
  }

  @Test
  public void liveViewPlaysResizesAndReportsState() {
    List<Object> events = host.listen(LIVE + "/event", null);
    assertEquals("Android " + Build.VERSION.RELEASE, host.call(LIVE, "getPlatformVersion", null));
    assertTrue(host.call(LIVE, "create_video_player", list(CLIENT, 640, 360)) instanceof Long);
    assertEquals(true, host.call(LIVE, "start_video_player", list(CLIENT, video.getPath())));
    // Starting gives exactly one live event, led by the client handle: CLIENT, 0, 0, 1, 0.
    assertEquals(list(list(CLIENT, 0L, 0L, 1L, 0L)), events);
    assertEquals(true, host.call(LIVE, "change_video_player_size", list(CLIENT, 320, 180)));
    assertEquals(true, host.call(LIVE, "stop_video_player", list(CLIENT)));
    assertEquals(true, host.call(LIVE, "destroy_video_player", CLIENT));
    // A second destroy finds no player and answers with the error.
    assertEquals("error -1", host.call(LIVE, "destroy_video_player", CLIENT));
  }

  @Test
  public void talkSendsMicrophoneBuffersToThePlayerUntilStopped() throws Exception {
    // Each read waits 5 ms and reports the full size asked for, so the recording thread delivers a
    // buffer about every 5 ms until stopped.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          return 0;
        }
        return sizeInBytes;
      }
    });
    // The native side hands out the lowest free handle, so this is the handle create will get.
    long player = AppPlayerPluginJNI.CreateAppPlayer();
    AppPlayerPluginJNI.destroyRender(player);
    host.call(LIVE, "create_video_player", list(CLIENT, 640, 360));
    assertEquals(true, host.call(LIVE, "start_live_sound", list(CLIENT, false)));
    assertEquals(true, host.call(LIVE, "start_talk_sound", list(CLIENT, false)));
    // TalkData with an empty buffer is read here as a running total of buffers taken; await polls
    // until it is above zero.
    await(() -> AppPlayerPluginJNI.TalkData(player, new byte[0], 0) > 0);
    assertEquals(true, host.call(LIVE, "stop_talk_sound", list(CLIENT)));
    int taken = AppPlayerPluginJNI.TalkData(player, new byte[0], 0);
    Thread.sleep(50);
    // After stop_talk_sound the total must not move in 50 ms, which shows the recording thread has
    // ended.
    assertEquals(taken, AppPlayerPluginJNI.TalkData(player, new byte[0], 0));
    assertEquals(true, host.call(LIVE, "stop_live_sound", list(CLIENT)));
    host.call(LIVE, "destroy_video_player", CLIENT);
  }

  @Test
  public void screenshotHasTheRenderSizeAndTheClipHoldsThePlayingFile() throws Exception {
    File shot = new File(tmp.getRoot(), "shot.ppm");
    File clip = new File(tmp.getRoot(), "clip.mp4");
    host.call(LIVE, "create_video_player", list(CLIENT, 640, 360));
    host.call(LIVE, "change_video_player_size", list(CLIENT, 320, 180));
    assertEquals(true, host.call(LIVE, "start_jpeg_player", list(CLIENT, shot.getPath())));
    // ISO-8859-1 maps each byte to one char, so the header is compared byte for byte. The expected
    // header is binary PPM, 320 by 180, maximum 255, taken from the resize and not from the 640 by
    // 360 create.
    assertTrue(new String(bytes(shot), StandardCharsets.ISO_8859_1).startsWith("P6\n320 180\n255\n"));
    // The 15 header bytes plus 320 × 180 pixels of 3 bytes each make 172,815 bytes.
    assertEquals("P6\n320 180\n255\n".length() + 320 * 180 * 3, shot.length());
    // No video started: there is no file to cut a clip from.
    assertEquals(false, host.call(LIVE, "start_record_player", list(CLIENT, 0, 5, clip.getPath())));
    host.call(LIVE, "start_video_player", list(CLIENT, video.getPath()));
    assertEquals(true, host.call(LIVE, "start_record_player", list(CLIENT, 0, 5, clip.getPath())));
    // The clip from 0 to 5 seconds equals the whole source file.
    assertArrayEquals(bytes(video), bytes(clip));
    host.call(LIVE, "destroy_video_player", CLIENT);
  }

  @Test
  public void saveMp4ReportsProgressAndCopiesTheFile() throws Exception {
    // Listening with the argument "SaveMP4Event" subscribes to save progress instead of player
    // state.
    List<Object> progress = host.listen(LIVE + "/event", "SaveMP4Event");
    File target = new File(tmp.getRoot(), "saved.mp4");
    assertEquals(true, host.call(LIVE, "save_mp4_file", list(CLIENT, video.getPath(), target.getPath())));
    // The save runs in the background; await waits until the last event reads 0, 1.0, 1.
    await(() -> list(0L, 1.0f, 1).equals(last(progress)));
    // The first event reports 65,536 of the 100,000 bytes, 0.65536, with status 0 while the copy
    // is still under way.
    assertEquals(list(0L, 65536f / 100_000, 0), progress.get(0));
    assertArrayEquals(bytes(video), bytes(target));
  }

  @Test
  public void breakSaveMp4StopsARunningSave() throws Exception {
    List<Object> progress = host.listen(LIVE + "/event", "SaveMP4Event");
    // 8 << 20 is 8,388,608 bytes, 128 steps of 65,536, so the save is still running when the break
    // arrives.
    File big = file("big.mp4", 8 << 20);
    File target = new File(tmp.getRoot(), "cancelled.mp4");
    // With no save running, the break answers false.
    assertEquals(false, host.call(LIVE, "break_save_mp4_file", null));
    assertEquals(true, host.call(LIVE, "save_mp4_file", list(CLIENT, big.getPath(), target.getPath())));
    assertEquals(true, host.call(LIVE, "break_save_mp4_file", null));
    // A cancelled save ends on 0, 0, -1 and leaves no target file.
    await(() -> list(0L, 0f, -1).equals(last(progress)));
    assertFalse(target.exists());
  }

  @Test
  public void tfCardPlaybackReportsOnItsOwnStream() throws Exception {
    List<Object> live = host.listen(LIVE + "/event", null);
    List<Object> tf = host.listen(TF + "/event", null);
    File shot = new File(tmp.getRoot(), "tf.ppm");
    File clip = new File(tmp.getRoot(), "tf.mp4");
    assertTrue(host.call(TF, "create_video_player", list(CLIENT, 640, 360)) instanceof Long);
    assertEquals(true, host.call(TF, "start_video_player", list(CLIENT, video.getPath())));
    // Dragging answers with the offset it was given.
    assertEquals(42, host.call(TF, "drag_player_progress", list(CLIENT, 42)));
    assertEquals(true, host.call(TF, "pause_video_player", list(CLIENT)));
    assertEquals(true, host.call(TF, "play_video_player", list(CLIENT, 7)));
    assertEquals(true, host.call(TF, "speed_video_player", list(CLIENT, 2.0)));
    // TF events have no client handle; start, drag to 42 and play from 7 each send one, while
    // pause and speed send none.
    assertEquals(list(list(0L, 0L, 1L, 0L), list(42L, 0L, 1L, 0L), list(7L, 0L, 1L, 0L)), tf);
    // Nothing from the TF player reaches the live stream.
    assertTrue(live.isEmpty());
    assertEquals(true, host.call(TF, "change_video_player_size", list(CLIENT, 320, 180)));
    // On the TF channel start_live_sound takes only the client, with no mute flag.
    assertEquals(true, host.call(TF, "start_live_sound", list(CLIENT)));
    assertEquals(true, host.call(TF, "stop_live_sound", list(CLIENT)));
    assertEquals(true, host.call(TF, "start_jpeg_player", list(CLIENT, shot.getPath())));
    assertEquals(true, host.call(TF, "start_record_player", list(CLIENT, 0, 5, clip.getPath())));
    assertArrayEquals(bytes(video), bytes(clip));
    assertEquals(true, host.call(TF, "stop_video_player", list(CLIENT)));
    assertEquals(true, host.call(TF, "destroy_video_player", CLIENT));
  }

  @Test
  public void localPlaybackReportsOnItsOwnStream() throws Exception {
    List<Object> local = host.listen(LOCAL + "/event", null);
    File shot = new File(tmp.getRoot(), "local.ppm");
    File clip = new File(tmp.getRoot(), "local.mp4");
    // The local player uses the small handle 7, which arrives as an Integer.
    assertTrue(host.call(LOCAL, "create_video_player", list(7, 640, 360)) instanceof Long);
    assertEquals(true, host.call(LOCAL, "start_video_player", list(7, video.getPath())));
    assertEquals(true, host.call(LOCAL, "pause_video_player", list(7)));
    assertEquals(true, host.call(LOCAL, "play_video_player", list(7, 12)));
    assertEquals(true, host.call(LOCAL, "speed_video_player", list(7, 0.5)));
    // Local events come from start and from play at 12; pause and speed add none.
    assertEquals(list(list(0L, 0L, 1L, 0L), list(12L, 0L, 1L, 0L)), local);
    assertEquals(true, host.call(LOCAL, "change_video_player_size", list(7, 320, 180)));
    assertEquals(true, host.call(LOCAL, "start_live_sound", list(7)));
    assertEquals(true, host.call(LOCAL, "stop_live_sound", list(7)));
    assertEquals(true, host.call(LOCAL, "start_jpeg_player", list(7, shot.getPath())));
    assertEquals(true, host.call(LOCAL, "start_record_player", list(7, 0, 5, clip.getPath())));
    assertArrayEquals(bytes(video), bytes(clip));
    assertEquals(true, host.call(LOCAL, "stop_video_player", list(7)));
    // Unlike the live and TF channels, local destroy takes its handle inside a list.
    assertEquals(true, host.call(LOCAL, "destroy_video_player", list(7)));
  }

  @Test
  public void callsWithoutAPlayerOrWithAWrongListAreAnsweredWithAnError() {
    for (String channel : new String[] {LIVE, TF, LOCAL}) {
      // The destroy argument follows each channel's form: a list for local, the bare handle
      // otherwise.
      Object unknown = channel.equals(LOCAL) ? list(CLIENT) : CLIENT;
      // A list one item short for create.
      assertEquals("error -1", host.call(channel, "create_video_player", list(CLIENT, 640)));
      assertEquals("error -1", host.call(channel, "change_video_player_size", list(CLIENT)));
      // Well-formed, but no player exists yet for CLIENT.
      assertEquals("error -1", host.call(channel, "change_video_player_size", list(CLIENT, 320, 180)));
      assertEquals("error -1", host.call(channel, "start_video_player", list(CLIENT, video.getPath())));
      assertEquals("error -1", host.call(channel, "start_jpeg_player", list(CLIENT, "x.ppm")));
      assertEquals("error -1", host.call(channel, "destroy_video_player", unknown));
      // An unknown method is answered notImplemented on all three channels.
      assertEquals("notImplemented", host.call(channel, "no_such_method", null));
    }
  }

  @Test
  public void oneVideoPlaysAtATimeAndARepeatedPositionIsSentOnceAPlayer() {
    List<Object> events = host.listen(LIVE + "/event", null);
    host.call(LIVE, "create_video_player", list(CLIENT, 640, 360));
    host.call(LIVE, "create_video_player", list(CLIENT + 1, 640, 360));
    assertEquals(true, host.call(LIVE, "start_video_player", list(CLIENT, video.getPath())));
    // While CLIENT plays, the second player's start is refused.
    assertEquals(false, host.call(LIVE, "start_video_player", list(CLIENT + 1, video.getPath())));
    host.call(LIVE, "stop_video_player", list(CLIENT));
    assertEquals(true, host.call(LIVE, "start_video_player", list(CLIENT + 1, video.getPath())));
    host.call(LIVE, "stop_video_player", list(CLIENT + 1));
    host.call(LIVE, "start_video_player", list(CLIENT + 1, video.getPath()));
    // The restart of CLIENT + 1 at the same position adds no event, so each player appears once.
    assertEquals(list(list(CLIENT, 0L, 0L, 1L, 0L), list(CLIENT + 1, 0L, 0L, 1L, 0L)), events);
    host.call(LIVE, "destroy_video_player", CLIENT);
    host.call(LIVE, "destroy_video_player", CLIENT + 1);
  }

  @Test
  public void aLocalStateChangeOrErrorInTheSameSecondIsSent() {
    List<Object> events = host.listen(LOCAL + "/event", null);
    // Selector 2 reaches the local stream; the four calls differ first in state, then in error,
    // and the last repeats the third.
    plugin.PlayerStateCallback(2, 0, 5, 60, 1, 0);
    plugin.PlayerStateCallback(2, 0, 5, 60, 2, 0);
    plugin.PlayerStateCallback(2, 0, 5, 60, 2, 7);
    plugin.PlayerStateCallback(2, 0, 5, 60, 2, 7);
    Host.idle();
    // Both changes are sent though the other values stay 5 and 60; only the exact repeat is
    // dropped.
    assertEquals(list(list(5L, 60L, 1L, 0L), list(5L, 60L, 2L, 0L), list(5L, 60L, 2L, 7L)), events);
  }

  @Test
  public void aStreamCancelledBeforeItsPostedEventRunsGetsNothing() {
    String[] streams = {LIVE + "/event", TF + "/event", LOCAL + "/event", LIVE + "/event"};
    String[] arguments = {null, null, null, "SaveMP4Event"};
    List<List<Object>> events = new ArrayList<>();
    for (int i = 0; i < streams.length; i++) {
      events.add(host.listen(streams[i], arguments[i]));
    }
    // Each callback posts its event to the main looper, so nothing is delivered yet.
    plugin.PlayerStateCallback(0, CLIENT, 3, 0, 1, 0);
    plugin.PlayerStateCallback(1, CLIENT, 3, 0, 1, 0);
    plugin.PlayerStateCallback(2, 0, 3, 0, 1, 0);
    plugin.MakeMP4FileProgressCallback(0, 0.5f, 0);
    for (int i = 0; i < streams.length; i++) {
      host.engine.getDartExecutor().streamHandler(streams[i]).onCancel(arguments[i]);
    }
    // Every stream was cancelled before Host.idle runs the posted events, so all four lists stay
    // empty.
    Host.idle();
    assertEquals(list(list(), list(), list(), list()), events);
  }

  @Test
  public void destroyUnregistersTheTextureAndTakesASmallHandle() {
    Set<Long> registered = new HashSet<>();
    // Wraps the engine's texture registry to record each created texture's id and remove it on
    // release.
    FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication()) {
      @Override
      public TextureRegistry getTextureRegistry() {
        TextureRegistry textures = super.getTextureRegistry();
        return () -> {
          TextureRegistry.SurfaceTextureEntry entry = textures.createSurfaceTexture();
          registered.add(entry.id());
          return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
              return entry.surfaceTexture();
            }

            @Override
            public long id() {
              return entry.id();
            }

            @Override
            public void release() {
              registered.remove(entry.id());
              entry.release();
            }
          };
        };
      }
    };
    Host host = new Host(engine, new AppPlayerPlugin());
    for (String channel : new String[] {LIVE, TF, LOCAL}) {
      // Handle 7 fits in an int, so it arrives as an Integer rather than a Long as CLIENT does.
      host.call(channel, "create_video_player", list(7, 640, 360));
      assertEquals(true, host.call(channel, "destroy_video_player", channel.equals(LOCAL) ? list(7) : 7));
    }
    // An empty set shows each destroy released the texture its create made.
    assertEquals(Collections.emptySet(), registered);
  }
}
