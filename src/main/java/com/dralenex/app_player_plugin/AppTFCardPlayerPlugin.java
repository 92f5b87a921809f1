/*
 * Bridges a Flutter method channel to a native playback library, keyed by a client handle that
 * Dart sends with every call. Create must come first: it makes or reuses a native player for the
 * handle and binds a new Flutter texture, whose Surface the native render draws into. The other
 * commands look the player up by handle and answer with error -1 when none is stored. Start
 * records one playing file path shared by all clients; recording reads it, and stop or destroying
 * the starting client clears it. Native progress arrives through PlayerStateCallback, is dropped
 * when its second equals the last one sent, and is posted to the main thread for the event sink
 * that onListen set.
 */
package com.dralenex.app_player_plugin;

import android.app.Activity;
import android.graphics.SurfaceTexture;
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
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;

/** TF 卡回放播放器插件，播放进度通过 EventChannel 回传 */
public class AppTFCardPlayerPlugin  implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler{

  private Activity activity;

  /**
   * Keys are client handles from Dart; values are native player handles from CreateAppPlayer,
   * removed only by destroy.
   */
  private LongSparseArray<Long> playerPtrHashMap = new LongSparseArray<>();// 播放器结构体集合  配合清除销毁
  /**
   * The texture entry and its Surface for each client handle, kept so destroy can release them.
   * They share their keys with playerPtrHashMap.
   */
  private LongSparseArray<TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap = new LongSparseArray<>(); // 播放器外接纹理集合  配合清除销毁
  /**
   * Surface wrapping each stored entry's SurfaceTexture; it is released and removed together with
   * its entry.
   */
  private LongSparseArray<Surface> surfaceHashMap = new LongSparseArray<>();
  /**
   * Set in onAttachedToEngine; create needs it before any texture can be made.
   */
  private TextureRegistry registry; // flutter sdk 注册外接纹理

  /**
   * Set by onListen and cleared by onCancel; while it is null, progress callbacks send nothing.
   */
  private EventChannel.EventSink _eventSink;

  /**
   * Only one file plays at a time across all clients. It is non-null while a start is in effect,
   * and stop or destroying the client that started it clears it.
   */
  private String _filePath; // 当前播放视频的路径
  /**
   * Client handle of the last successful start; destroy compares against it to clear _filePath.
   * Stop does not reset it.
   */
  private long _fileClientPtr;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    // The method and event channel names here must match the ones the Dart side opens.
    MethodChannel method_ = new MethodChannel(binding.getBinaryMessenger(), "app_tf_card_player_plugin");
    registry = binding.getTextureRegistry();

    method_.setMethodCallHandler(this);

    EventChannel event_ = new EventChannel(binding.getBinaryMessenger(), "app_tf_card_player_plugin/event");
    event_.setStreamHandler(this);

    // Event sink calls are posted through this main-looper handler, because Flutter channel
    // messages must be sent on the main thread and native callbacks may arrive on another.
    _mainHandler = new Handler(Looper.getMainLooper());
    // Starts at -1 so the first progress callback, even one at second 0, passes the change check.
    _lastSec = -1;
    _lastSize = -1;
  }

  /**
   * Dispatches on the method name; every handler answers the Result itself, and any unknown name
   * gets notImplemented.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("create_video_player")) {
      // 创建播放器
      create_video_player(call.arguments, result);
    } else if (call.method.equals("start_video_player")) {
      // 开启视频播放
      start_player_texture(call.arguments, result);
    } else if (call.method.equals("stop_video_player")) {
      // 停止视频播放
      stop_player_texture(call.arguments, result);
    } else if (call.method.equals("destroy_video_player")) {
      // 销毁渲染器
      destroy_player_texture(call.arguments, result);
    } else if (call.method.equals("change_video_player_size")) {
      // 调整渲染器尺寸
      change_player_texture_size(call.arguments, result);
    }else if (call.method.equals("start_live_sound")) {
      // 开启声音开关
      start_voice_audio(call.arguments, result);
    }else if (call.method.equals("stop_live_sound")) {
      // 关闭声音开关
      stop_voice_audio(call.arguments, result);
    }else if (call.method.equals("play_video_player")) {
      // 视频播放
      play_video_player(call.arguments, result);
    }else if (call.method.equals("pause_video_player")) {
      // 视频暂停
      pause_video_player(call.arguments, result);
    }else if (call.method.equals("start_jpeg_player")) {
      // 本地截图
      start_jpeg_player(call.arguments, result);
    }else if (call.method.equals("start_record_player")) {
      // 本地录像
      start_record_player(call.arguments, result);
    }else if (call.method.equals("drag_player_progress")) {
      // 进度拖动
      drag_player_progress(call.arguments, result);
    }else if (call.method.equals("speed_video_player")) {
      // 播放速度
      speed_video_player(call.arguments, result);
    }else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity= binding.getActivity();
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

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Only one sink is held; a second listen replaces the first.
    _eventSink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    _eventSink = null;
  }

  private Handler _mainHandler;
  /**
   * Second of the last event sent; e.g. callbacks at 5, 5, 6 send events for 5 and 6 only.
   */
  private long _lastSec;
  private long _lastSize;

  /**
   * Progress callback that pushes [cur_sec, total_sec, buffer_index, buffer_total_size] to Dart.
   * AppPlayerPlugin hands on the native state callbacks of type 1 here; CreateRender also receives
   * this plugin object.
   */
  public void PlayerStateCallback(long clientPtr, final long cur_sec, long total_sec, final long buffer_index, long buffer_total_size) {

    // 同一秒内只回传一次
    if(_eventSink != null && _lastSec != cur_sec) {
      // The list is filled here rather than in the Runnable, so Dart gets the values of this
      // callback as boxed Longs.
      final ArrayList list = new ArrayList(4);

      list.add(cur_sec);
      list.add(total_sec);
      list.add(buffer_index);
      list.add(buffer_total_size);

      _lastSec = cur_sec;
      _lastSize = buffer_index;

      // The post is asynchronous, so run checks the sink again: onCancel may clear it before the
      // post runs.
      _mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if(_eventSink != null) {
            _eventSink.success(list);
          }
        }
      });
    }
  }

  /**
   *  创建播放器
   */
  private void create_video_player(Object arguments, @NonNull MethodChannel.Result result) {
    // Accepts only an ArrayList of exactly three items, [clientHandle, width, height]; e.g. [7,
    // 1280, 720] passes, and anything else gets error -1.
    if (arguments.getClass() != ArrayList.class || ((ArrayList)arguments).size() != 3) {
      result.error("-1", "参数错误", "create_video_player");
      return;
    }
    ArrayList _argList = (ArrayList)arguments;

    // Dart ints arrive as Integer or Long depending on size, so each number is read through
    // Number.
    long clientPtr = ((Number)_argList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    LogPluginJNI.PrintLog("create_video_player beg clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);

    // An existing player for this client is reused. A second create call still makes a new texture
    // and render, and replaces (and releases) the stored texture.
    if(playerPtr == null) {
      playerPtr = AppPlayerPluginJNI.CreateAppPlayer();

      playerPtrHashMap.put(clientPtr, playerPtr);
    }

    int width = ((Number)_argList.get(1)).intValue();
    int height = ((Number)_argList.get(2)).intValue();

    // A new texture is made on every create; its id goes back to Dart to show the video.
    TextureRegistry.SurfaceTextureEntry textureEntry = registry.createSurfaceTexture();

    SurfaceTexture texture = textureEntry.surfaceTexture();

    Surface surface = new Surface(texture);
    // This plugin object is passed so native code can deliver progress to PlayerStateCallback.
    AppPlayerPluginJNI.CreateRender(this,  surface, width, height, 1, playerPtr, clientPtr);

    // Stored after CreateRender so destroy releases the texture bound to the current render; the
    // one an earlier create stored for this client is released here.
    if(surfaceTextureHashMap.get(clientPtr) != null) {
      surfaceTextureHashMap.get(clientPtr).release();
      surfaceHashMap.get(clientPtr).release();
    }
    surfaceTextureHashMap.put(clientPtr, textureEntry);
    surfaceHashMap.put(clientPtr, surface);

    // Dart receives the texture id, not the player or client handle.
    result.success(textureEntry.id());

    LogPluginJNI.PrintLog("create_video_player end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
  }

  /**
   *  开启播放器播放视频
   */
  private void start_player_texture(Object arguments, @NonNull MethodChannel.Result result) {
    // A second start is refused with false while any file is set. Stop, or destroy of the playing
    // client, must come first.
    if(_filePath != null) {
      result.success(false);
      return;
    }

    // Expects [clientHandle, path]; only the first two items are read.
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if(null == playerPtr) {
      result.error("-1", "start_player_texture", "playerPtr null");
      return;
    }

    String path = _argList.get(1).toString();

    LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr + " path:" + path, 0);

    // _filePath is set right after the native start, so from here on the single-start check and
    // recording see it.
    AppPlayerPluginJNI.StartVideo(playerPtr, 1, clientPtr, path);

    _filePath = path;
    _fileClientPtr = clientPtr;

    result.success(true);

    LogPluginJNI.PrintLog("start_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
  }

  /**
   *  停止播放器播放视频
   */
  private void stop_player_texture(Object arguments, @NonNull MethodChannel.Result result) {

    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if(null == playerPtr) {
      result.error("-1", "stop_player_texture", "playerPtr null");
      return;
    }

    LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr, 0);

    // ret is only logged; Dart gets true once a player was found.
    int ret = AppPlayerPluginJNI.StopVideo(playerPtr);

    result.success(true);

    // Clears the file whichever client stops, not only the one that started it; _fileClientPtr
    // keeps its value.
    _filePath = null;

    LogPluginJNI.PrintLog("stop_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr + " ret:" + ret, 0);
  }

  /**
   * 销毁渲染器
   */
  private int destroy_player_texture(Object arguments, @NonNull MethodChannel.Result result) {
    // Unlike the other calls, this one takes a bare handle, not a list; a small one arrives as an
    // Integer.
    long clientPtr = ((Number)arguments).longValue();

    LogPluginJNI.PrintLog("destroy_player_texture:" + clientPtr, 0);

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "destroy_player_texture");
      return -1;
    }

    // destroyRender's result is only logged; the maps are cleared either way.
    int ret = AppPlayerPluginJNI.destroyRender(playerPtr);

    /*  本地移除此销毁对象   */
    playerPtrHashMap.remove(clientPtr);

    // Only destroying the client that made the current start clears the file, so another client's
    // destroy leaves the start guard in place.
    if(clientPtr == _fileClientPtr) {
      _filePath = null;
    }

    /*  获取外接纹理对象 */
    TextureRegistry.SurfaceTextureEntry textureEntry = surfaceTextureHashMap.get(clientPtr);

    /*  本地移除此销毁对象   */
    surfaceTextureHashMap.remove(clientPtr);

    /*  释放外接纹理及其 Surface */
    textureEntry.release();
    // The Surface is released after its texture entry and then removed, leaving all three maps
    // without this handle.
    surfaceHashMap.get(clientPtr).release();
    surfaceHashMap.remove(clientPtr);

    result.success(true);

    LogPluginJNI.PrintLog("destroy_player_texture end clientPtr:" + clientPtr + " ret:" + ret, 0);

    // Returns 1 here and -1 when no player is found; onMethodCall ignores this value, so Dart sees
    // only the channel result.
    return 1;
  }

  /**
   * 调整渲染器的宽度和高度
   */
  private int change_player_texture_size(Object arguments, @NonNull MethodChannel.Result result) {
    // Same shape check as create: [clientHandle, width, height], else error -1.
    if (arguments.getClass() != ArrayList.class || ((ArrayList)arguments).size() != 3) {
      result.error("-1", "参数错误", "change_player_texture_size");
      return -1;
    }

    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    int width = ((Number)_argList.get(1)).intValue();
    int height = ((Number)_argList.get(2)).intValue();

    LogPluginJNI.PrintLog("change_player_texture_size:" + clientPtr, 0);

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "change_player_texture_size");
      return -1;
    }

    // Only the native render is resized; the Flutter texture entry and its Surface stay as they
    // are.
    int ret = AppPlayerPluginJNI.changeSizeRender(playerPtr, width, height);

    result.success(true);

    LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:" + clientPtr, 0);

    return ret;
  }

  /**
   * 开启声音开关
   */
  private void start_voice_audio(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "start_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:" + clientPtr, 0);

    // The trailing 0 and false are passed as fixed values on every call.
    AppPlayerPluginJNI.StartVoice(playerPtr, clientPtr, 0, false);

    LogPluginJNI.PrintLog("start_voice_audio end clientPtr:" + clientPtr, 0);

    result.success(true);
  }

  /**
   * 关闭声音开关
   */
  private void stop_voice_audio(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "stop_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("stop_voice_audio beg clientPtr:" + clientPtr, 0);

    AppPlayerPluginJNI.StopVoice(playerPtr);

    LogPluginJNI.PrintLog("stop_voice_audio end clientPtr:" + clientPtr, 0);

    result.success(true);
  }

  /**
   * 本地截图
   */
  private void start_jpeg_player(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();
    // Expects [clientHandle, photoPath]; the native screenshot's boolean is passed straight back
    // to Dart.
    String capturePhotoPath = _argList.get(1).toString();

    LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:" + clientPtr, 0);

    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "start_jpeg_player");
      return;
    }
    if(capturePhotoPath == null) {
      result.success(false);
    }else {
      boolean res = AppPlayerPluginJNI.Screenshot(playerPtr, capturePhotoPath);

      result.success(res);
    }

    LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:" + clientPtr, 0);
  }

  /**
   * 本地录像
   */
  private void start_record_player(Object arguments, @NonNull MethodChannel.Result result) {
    // Expects [clientHandle, seekTime, totalTime, mp4Path]; the source is not an argument but the
    // file from the last start.
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();
    long seektime = ((Number)_argList.get(1)).longValue();
    long totaltime = ((Number)_argList.get(2)).longValue();
    String mp4Path = _argList.get(3).toString();

    LogPluginJNI.PrintLog("start_record_player beg clientPtr:" + clientPtr, 0);

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "start_record_player");
      return;
    }
    // With no file set, e.g. after stop, recording answers false without calling native code.
    if(mp4Path == null || _filePath == null) {
      result.success(false);
    }else {
      boolean res = AppPlayerPluginJNI.RecordPlayer(playerPtr, seektime, totaltime, _filePath, mp4Path);

      result.success(res);
    }

    LogPluginJNI.PrintLog("start_record_player end clientPtr:" + clientPtr, 0);
  }

  /**
   * 继续播放
   */
  private void play_video_player(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();
    // The second item is passed to PlayVideo unchanged; ret is only logged and Dart gets true.
    long complete = ((Number)_argList.get(1)).longValue();

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "play_video_player");
      return;
    }

    LogPluginJNI.PrintLog("play_video_player beg clientPtr:" + clientPtr, 0);

    int ret = AppPlayerPluginJNI.PlayVideo(playerPtr, complete);

    LogPluginJNI.PrintLog("play_video_player end clientPtr:" + clientPtr + " ret:" + ret, 0);

    result.success(true);
  }

  /**
   * 暂停
   */
  private void pause_video_player(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "pause_video_player");
      return;
    }

    LogPluginJNI.PrintLog("pause_video_player beg clientPtr:" + clientPtr, 0);

    AppPlayerPluginJNI.PauseVideo(playerPtr);

    LogPluginJNI.PrintLog("pause_video_player end clientPtr:" + clientPtr, 0);

    result.success(true);
  }

  /**
   * 速度
   */
  private void speed_video_player(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "speed_video_player");
      return;
    }

    LogPluginJNI.PrintLog("speed_video_player beg clientPtr:" + clientPtr, 0);

    // Read as a float, so an int speed such as 2 from Dart becomes 2.0f.
    float value = ((Number)_argList.get(1)).floatValue();

    AppPlayerPluginJNI.SpeedVideo(playerPtr, value);

    LogPluginJNI.PrintLog("speed_video_player end clientPtr:" + clientPtr, 0);

    result.success(true);
  }

  /**
   * 进度
   */
  private void drag_player_progress(Object arguments, @NonNull MethodChannel.Result result) {
    ArrayList _argList = (ArrayList)arguments;

    long clientPtr = ((Number)_argList.get(0)).longValue();

    /*  获取本地存储的播放器结构体指针   */
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "render null", "drag_player_progress");
      return;
    }

    LogPluginJNI.PrintLog("drag_player_progress beg clientPtr:" + clientPtr, 0);

    int offset = ((Number)_argList.get(1)).intValue();

    // Dart receives the int that DragVideo returns for this offset, not the offset itself.
    int sec = AppPlayerPluginJNI.DragVideo(playerPtr, offset);
    LogPluginJNI.PrintLog("drag_player_progress end clientPtr:" + clientPtr + " offset:" + offset + " sec:" + sec, 0);
    result.success(sec);
  }


}
