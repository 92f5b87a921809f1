/*
 * Bridges Flutter calls to a native player library through AppPlayerPluginJNI, with each player
 * keyed by a clientPtr that Dart supplies. onMethodCall sends each named call to a handler. Most
 * handlers look up the native player for the clientPtr in playerPtrHashMap before calling JNI, so
 * create_video_player must run first: it makes the native player, the Flutter texture and the
 * Surface. Native callbacks come back through PlayerStateCallback and MakeMP4FileProgressCallback.
 * These either route to the two helper plugins or post lists to Dart on the main thread through
 * one of two event sinks. The recorder, the voice and talk flags and the current playback path are
 * shared by all players, not kept per clientPtr.
 */
package com.dralenex.app_player_plugin;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dralenex.AppPlayerPluginJNI;
import com.dralenex.vsprintlogplugin.LogPluginJNI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

public class AppPlayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware,RecordAudio.AudioRecordResult, EventChannel.StreamHandler,PlayerPluginJNICallback {
   /**
    * Native player handle from CreateAppPlayer for each clientPtr; when a key is absent, the
    * handlers that look it up answer with an error, and AudioRecordData drops the chunk.
    */
   private LongSparseArray<Long> playerPtrHashMap = new LongSparseArray<>();
   /**
    * Flutter texture entry per clientPtr; its id is what create_video_player returns, and destroy
    * releases it.
    */
   private LongSparseArray<TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap = new LongSparseArray<>();
   /**
    * Surface that wraps each entry's SurfaceTexture and is handed to CreateRender; it is kept here
    * so it can be released together with the entry.
    */
   private LongSparseArray<Surface> surfaceHashMap = new LongSparseArray<>();

  private TextureRegistry registry;
  private Activity activity;

  /**
   * One recorder for the whole plugin; start_talk_audio always replaces it, and start_voice_audio
   * replaces it only while talk runs.
   */
  private RecordAudio _pRecordAudio = null;
  /**
   * Plugin-wide flags, not per clientPtr, that switch voice and talk start to data_type 1 when the
   * other one is already running.
   */
  private Boolean _IsRunVoiceAudio = false;
  private Boolean _IsRunTalkAudio = false;

  /**
   * Sink for player state lists; onListen chooses between this and _mp4EventSink by the listen
   * argument.
   */
  private EventChannel.EventSink _eventSink;
  private EventChannel.EventSink _mp4EventSink;

  /**
   * Helper plugins added to the engine on attach; state callbacks of type 1 and 2 go to them.
   */
  private AppTFCardPlayerPlugin _tfCardPlayerPlugin = null;
  private AppLocalPlayerPlugin _localPlayerPlugin = null;

  /**
   * Path of the playback last started; while non-null it blocks further starts, and
   * start_record_player uses it as its source.
   */
  private String _filePath;
  /**
   * clientPtr whose start set _filePath, so destroying that player clears the path.
   */
  private long _fileClientPtr;
  private Handler _mainHandler;
  /**
   * Last ret and clientPtr sent by PlayerStateCallback1, used to drop repeats.
   */
  private long _lastSec;
  private long _lastClientPtr;

  /**
   * Registers the method channel and the event channel, creates the main-thread Handler, and adds
   * the helper plugins; Init(this) is called last, once _mainHandler and both helpers exist for
   * the callbacks to use.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_player_plugin");
    registry = flutterPluginBinding.getTextureRegistry();
    channel.setMethodCallHandler(this);
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player_plugin/event").setStreamHandler(this);

    _mainHandler = new Handler(Looper.getMainLooper());
    _lastSec = -1;
    _tfCardPlayerPlugin = new AppTFCardPlayerPlugin();
    _localPlayerPlugin = new AppLocalPlayerPlugin();
    flutterPluginBinding.getFlutterEngine().getPlugins().add(_tfCardPlayerPlugin);
    flutterPluginBinding.getFlutterEngine().getPlugins().add(_localPlayerPlugin);

    AppPlayerPluginJNI.Init(this);
  }

  /**
   * Handlers cast call.arguments themselves; only create_video_player and change_video_player_size
   * check the argument shape first. Note that save_mp4_file maps to start_CrateMP4 and
   * start_video_player to start_player_texture.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if(call.method.equals("create_video_player")){
      create_video_player(call.arguments, result);
    } else if(call.method.equals("start_video_player")){
      start_player_texture(call.arguments, result);
    } else  if(call.method.equals("stop_video_player")){
      stop_player_texture(call.arguments, result);
    } else  if(call.method.equals("destroy_video_player")){
      destroy_player_texture(call.arguments ,result);
    } else  if(call.method.equals("change_video_player_size")){
      change_player_texture_size(call.arguments ,result);
    } else  if(call.method.equals("start_live_sound")){
      start_voice_audio(call.arguments ,result);
    } else  if(call.method.equals("stop_live_sound")){
      stop_voice_audio(call.arguments ,result);
    } else  if(call.method.equals("start_talk_sound")){
      start_talk_audio(call.arguments ,result);
    } else  if(call.method.equals("stop_talk_sound")){
      stop_talk_audio(call.arguments ,result);
    } else  if(call.method.equals("start_jpeg_player")){
      start_jpeg_player(call.arguments ,result);
    } else  if(call.method.equals("start_record_player")){
      start_record_player(call.arguments ,result);
    } else  if(call.method.equals("save_mp4_file")){
      start_CrateMP4(call.arguments ,result);
    } else  if(call.method.equals("break_save_mp4_file")){
      break_CrateMP4(call.arguments ,result);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Pairs with the Init call made in onAttachedToEngine.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    AppPlayerPluginJNI.DeInit();
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

  }

  @Override
  public void onDetachedFromActivity() {

  }

  /**
   * Both sinks share one channel: the argument "SaveMP4Event" claims the MP4 progress sink, and
   * anything else, null included, claims the state sink. A second listen of the same kind replaces
   * the earlier sink.
   */
  @Override
  public void onListen(Object o, EventChannel.EventSink eventSink) {
    if(o != null && o.equals("SaveMP4Event")){
      _mp4EventSink = eventSink;
    } else {
      _eventSink = eventSink;
    }
  }

  /**
   * Uses the same argument rule as onListen, so a cancel clears only the sink of its kind.
   */
  @Override
  public void onCancel(Object o) {
    if(o != null && o.equals("SaveMP4Event")){
      _mp4EventSink = null;
    } else {
      _eventSink = null;
    }
  }

  /**
   * Audio from RecordAudio goes to the native player of the clientPtr it reports, as talk data;
   * once that player is destroyed, the chunk is dropped.
   */
  @Override
  public void AudioRecordData(long clientPtr, byte[] arry, int len) {
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr != null){
      AppPlayerPluginJNI.TalkData(playerPtr, arry, len);
    }
  }


  @Override
  public void PlayerStateCallback(int type, long clientPtr ,long ret ,long r1 ,long r2 ,long r3) {
    // type 1 goes to the TF card player, type 2 to the local player, anything else is handled here
    if(1 == type){
      _tfCardPlayerPlugin.PlayerStateCallback(clientPtr, ret, r1, r2, r3);
    } else if(2 == type){
      _localPlayerPlugin.PlayerStateCallback(clientPtr, ret, r1 ,r2, r3);
    } else {
      PlayerStateCallback1(clientPtr, ret, r1 ,r2, r3);
    }
  }

  /**
   * SaveMP4File was given this object, so save progress arrives here and goes on to the MP4 sink.
   */
  @Override
  public void MakeMP4FileProgressCallback(long clientPtr, float fprogress, int p2) {
    Savemp4Callback(clientPtr, fprogress, p2);
  }

  public void PlayerStateCallback1(long clientPtr ,long ret ,long r1 ,long r2 ,long r3) {
    // Only forwards a state whose ret or clientPtr differs from the last one sent, so repeated
    // values of one player (for example the same second reported several times) reach Dart once.
    // _lastSec starts at -1 after attach.
    if(_eventSink != null && (_lastSec != ret || _lastClientPtr != clientPtr)){
      // Dart receives [clientPtr, ret, r1, r2, r3] in this order.
      List<Long> back = new ArrayList<>(5);
      back.add(clientPtr);
      back.add(ret);
      back.add(r1);
      back.add(r2);
      back.add(r3);
      // Stored before posting, so a repeat that arrives before the posted task runs is already
      // filtered.
      _lastSec = ret;
      _lastClientPtr = clientPtr;
      _mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // The list is captured when the callback fires, but the sink field is read again when
          // the posted task runs on the main thread; a cancel in between leaves no one to send to.
          if(_eventSink != null){
            _eventSink.success(back);
          }
        }
      });
    }
  }

  /**
   * Unlike state callbacks, progress is not de-duplicated: every call is posted as [clientPtr,
   * fprogress, type] as Long, Float and Integer.
   */
  public void Savemp4Callback(long clientPtr, float fprogress, int type) {
    if(_mp4EventSink != null){
      List<Object> back = new ArrayList<>(3);
      back.add(clientPtr);
      back.add(fprogress);
      back.add(type);
      _mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if(_mp4EventSink != null){
            _mp4EventSink.success(back);
          }
        }
      });
    }
  }

  /**
   * Expects [clientPtr, width, height]; the getClass check passes only an exact ArrayList of
   * three. An existing native player for the clientPtr is reused, so a repeat create only adds a
   * new texture and render.
   */
  private void create_video_player(Object object ,Result result) {
    if(object.getClass() != ArrayList.class || ((ArrayList<Number>) object).size() != 3) {
      result.error("-1", "参数错误", "create_video_player");
      return;
    }

    ArrayList<Number> arrayList = (ArrayList<Number>) object;
    long clientPtr = arrayList.get(0).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    LogPluginJNI.PrintLog("create_video_player beg clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);

    if(playerPtr == null){
      playerPtr = AppPlayerPluginJNI.CreateAppPlayer();
      playerPtrHashMap.put(clientPtr, playerPtr);
    }

    int width = arrayList.get(1).intValue();
    int height = arrayList.get(2).intValue();

    // A fresh texture is made on every call, even for a known clientPtr.
    TextureRegistry.SurfaceTextureEntry entry = registry.createSurfaceTexture();
    SurfaceTexture surfaceTexture = entry.surfaceTexture();

    Surface surface = new Surface(surfaceTexture);
    // CreateRender gets the new Surface before the maps are updated, while any earlier Surface is
    // still unreleased.
    AppPlayerPluginJNI.CreateRender(this ,surface, width, height, 0,  playerPtr ,clientPtr);

    // A second create for the same clientPtr replaces the stored texture and Surface, so the
    // earlier ones are released here and destroy releases the latest.
    if(surfaceTextureHashMap.get(clientPtr) != null){
      surfaceTextureHashMap.get(clientPtr).release();
      surfaceHashMap.get(clientPtr).release();
    }
    surfaceTextureHashMap.put(clientPtr, entry);
    surfaceHashMap.put(clientPtr, surface);

    // Dart gets the texture id, not the native player handle.
    result.success(entry.id());

    LogPluginJNI.PrintLog("create_video_player end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
  }

  private void start_player_texture(Object object ,Result result) {
      // Only one playback path is held at a time for the whole plugin: while _filePath is set, any
      // further start returns false until a stop, or destroy of the playing clientPtr, clears it,
      // whichever clientPtr asks.
      if(_filePath != null){
          result.success(false);
          return;
      }
    // Expects [clientPtr, path]; the path is read through toString.
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "start_player_texture", "playerPtr null");
      return;
    }

    LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr, 0);

    String sPath = arrayList.get(1).toString();
      AppPlayerPluginJNI.StartVideo(playerPtr, 0, clientPtr, sPath);
      // Kept so start_record_player can use it as its source and destroy of this clientPtr can
      // clear it.
      _filePath = sPath;
      _fileClientPtr = clientPtr;
    result.success(true);

    LogPluginJNI.PrintLog("start_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
  }

  /**
   * Clears _filePath whichever clientPtr stops, even one that did not start playback; StopVideo's
   * return is only logged, and Dart always gets true.
   */
  private void stop_player_texture(Object object ,Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "stop_player_texture", "playerPtr null");
      return;
    }

    LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr, 0);

    int ret = AppPlayerPluginJNI.StopVideo(playerPtr);
    result.success(true);
    _filePath = null;

    LogPluginJNI.PrintLog("stop_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr + " ret:" + ret , 0);
  }


  private int destroy_player_texture(Object object ,Result result) {
    // Unlike the other calls, the argument here is the bare clientPtr rather than a list; a small
    // one arrives as an Integer.
    long clientPtr = ((Number)object).longValue();

    LogPluginJNI.PrintLog("destroy_player_texture:" + clientPtr , 0);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "destroy_player_texture");
      return -1;
    }

    // destroyRender's result is only logged; Dart gets true once the player was found.
    int ret = AppPlayerPluginJNI.destroyRender(playerPtr);

    // After removal, calls for this clientPtr error until create runs again, and that create makes
    // a new native player.
    playerPtrHashMap.remove(clientPtr);
    // Destroying the player that started the playback clears the shared playback path as well.
    if(clientPtr == _fileClientPtr){
      _filePath = null;
    }

    // Releases and drops both the texture entry and the Surface from the latest create.
    TextureRegistry.SurfaceTextureEntry entry = surfaceTextureHashMap.get(clientPtr);
    surfaceTextureHashMap.remove(clientPtr);
    entry.release();
    surfaceHashMap.get(clientPtr).release();
    surfaceHashMap.remove(clientPtr);

    result.success(true);

    LogPluginJNI.PrintLog("destroy_player_texture end clientPtr:" + clientPtr + " ret:" + ret, 0);

    return 1;
  }

  /**
   * Same [clientPtr, width, height] check as create. Only the native render is resized; the
   * Flutter texture entry stays. The native result is returned to the caller, while Dart always
   * gets true.
   */
  private int change_player_texture_size(Object object ,Result result) {
    if(object.getClass() != ArrayList.class || ((ArrayList<Number>) object).size() != 3) {
      result.error("-1", "参数错误", "change_player_texture_size");
      return -1;
    }

    ArrayList<Number> arrayList = (ArrayList<Number>) object;
    long clientPtr = arrayList.get(0).longValue();
    int ScrWidth = arrayList.get(1).intValue();
    int ScrHeight = arrayList.get(2).intValue();

    LogPluginJNI.PrintLog("change_player_texture_size:" + clientPtr, 0);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "change_player_texture_size");
      return -1;
    }

    int ret = AppPlayerPluginJNI.changeSizeRender(playerPtr, ScrWidth, ScrHeight);

    result.success(true);

    LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:" + clientPtr + " ret:" + ret, 0);

    return ret;
  }

  /**
   * Expects [clientPtr, mute]. Example: after start_talk_sound, this recreates the recorder with
   * true for this clientPtr and calls StartVoice with data_type 1; with no talk running, the
   * recorder is untouched and data_type is 0.
   */
  private void start_voice_audio(Object object ,Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    Boolean bmute = (Boolean)arrayList.get(1);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "start_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:" + clientPtr, 0);

    int data_type = 0;
    if(_IsRunTalkAudio){
      if(_pRecordAudio != null){
        _pRecordAudio.releaseRecord();
        _pRecordAudio = null;
      }

      // The new recorder is built with this clientPtr, so its chunks now go to this player.
      _pRecordAudio = new RecordAudio(this ,true, clientPtr);
      _pRecordAudio.StartRecord();

      data_type = 1;
    }

    AppPlayerPluginJNI.StartVoice(playerPtr, clientPtr, data_type, bmute);

    LogPluginJNI.PrintLog("start_voice_audio end clientPtr:" + clientPtr, 0);

    _IsRunVoiceAudio = true;

    result.success(true);
  }

  /**
   * Only native voice is stopped and the flag is cleared; the recorder, even one made in the true
   * mode, is not touched here.
   */
  private void stop_voice_audio(Object object ,Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();


    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "stop_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("stop_voice_audio beg clientPtr:" + clientPtr, 0);

    AppPlayerPluginJNI.StopVoice(playerPtr);

    LogPluginJNI.PrintLog("stop_voice_audio end clientPtr:" + clientPtr, 0);

    _IsRunVoiceAudio = false;

    result.success(true);
  }

  /**
   * Always replaces the recorder; its true flag and data_type 1 go together and depend on voice
   * running. Example: voice then talk gives RecordAudio(this, true, clientPtr) and StartTalk
   * data_type 1, while talk alone gives false and 0.
   */
  private void start_talk_audio(Object object, Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    Boolean bmute = (Boolean)arrayList.get(1);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "start_talk_audio");
      return;
    }

    LogPluginJNI.PrintLog("start_talk_audio beg clientPtr:" + clientPtr, 0);

    if(_pRecordAudio != null){
      _pRecordAudio.releaseRecord();
      _pRecordAudio = null;
    }

    int data_type = 0;
    if(_IsRunVoiceAudio){
      data_type = 1;
      _pRecordAudio = new RecordAudio(this ,true, clientPtr);
    } else {
      _pRecordAudio = new RecordAudio(this ,false, clientPtr);
    }

    _pRecordAudio.StartRecord();

    AppPlayerPluginJNI.StartTalk(playerPtr, clientPtr, data_type, bmute);

    LogPluginJNI.PrintLog("start_talk_audio end clientPtr:" + clientPtr, 0);

    _IsRunTalkAudio = true;
    result.success(true);
  }

  private void stop_talk_audio(Object object ,Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "stop_talk_audio");
      return;
    }

    LogPluginJNI.PrintLog("stop_talk_audio beg clientPtr:" + clientPtr, 0);

    // The recorder is released before native StopTalk, and the flag clears only after both.
    if(_pRecordAudio != null){
      _pRecordAudio.releaseRecord();
      _pRecordAudio = null;
    }

    AppPlayerPluginJNI.StopTalk(playerPtr);

    LogPluginJNI.PrintLog("stop_talk_audio end clientPtr:" + clientPtr, 0);

    _IsRunTalkAudio = false;

    result.success(true);
  }

  /**
   * Expects [clientPtr, path] and returns Screenshot's boolean for this player and path.
   */
  private void start_jpeg_player(Object object ,Result result) {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    String sPath = arrayList.get(1).toString();

    LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:" + clientPtr, 0);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "start_jpeg_player");
      return;
    }

    if( sPath == null){
      result.success(false);
    } else {
      boolean ret = AppPlayerPluginJNI.Screenshot(playerPtr, sPath);
      result.success(ret);
   }

    LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:" + clientPtr, 0);
  }


  /**
   * Expects [clientPtr, beg_sec, end_sec, targetPath]. The source is the shared _filePath, not a
   * path per client, so the call returns false while nothing is started. Example: after
   * start_video_player(7, "a"), a call with (7, 10, 20, "b") calls RecordPlayer with source "a",
   * target "b" and seconds 10 to 20.
   */
  private void start_record_player(Object object ,Result result)  {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    long beg_sec = ((Number)arrayList.get(1)).longValue();
    long end_sec = ((Number)arrayList.get(2)).longValue();
    String sPath = arrayList.get(3).toString();

    LogPluginJNI.PrintLog("start_record_player beg clientPtr:" + clientPtr, 0);

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if(playerPtr == null){
      result.error("-1", "render null", "start_record_player");
      return;
    }

    if( sPath == null || _filePath == null){
      result.success(false);
    } else {
      boolean ret = AppPlayerPluginJNI.RecordPlayer(playerPtr, beg_sec, end_sec, _filePath ,sPath);
      result.success(ret);
    }

    LogPluginJNI.PrintLog("start_record_player end clientPtr:" + clientPtr, 0);
  }

  /**
   * Expects [clientPtr, source, target]; the clientPtr is only read and is not passed to
   * SaveMP4File. Progress comes back through MakeMP4FileProgressCallback to the SaveMP4Event sink.
   */
  private void start_CrateMP4(Object object ,Result result)  {
    ArrayList<Object> arrayList = (ArrayList<Object>) object;
    long clientPtr = ((Number)arrayList.get(0)).longValue();
    String csrc = arrayList.get(1).toString();
    String sPath = arrayList.get(2).toString();

    LogPluginJNI.PrintLog("start_CrateMP4 beg:", 0);

    if( csrc == null || sPath == null){
      result.error("-1", "path null","start_CrateMP4");
    } else {
      boolean ret = AppPlayerPluginJNI.SaveMP4File(this, csrc ,sPath );
      result.success(ret);
    }

    LogPluginJNI.PrintLog("start_CrateMP4 end", 0);
  }

  /**
   * Ignores its arguments and returns CancelSaveMP4File's boolean.
   */
  private void break_CrateMP4(Object object ,Result result)  {
    boolean ret = AppPlayerPluginJNI.CancelSaveMP4File();
    result.success(ret);
  }

}
