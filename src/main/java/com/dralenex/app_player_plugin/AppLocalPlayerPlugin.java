/*
 * Bridges Flutter method and event channels to a native player library, so Dart can create,
 * control and tear down several video players by a client key string sent as the first argument of
 * each call. Each key maps to a native player handle, a Flutter texture entry and the Surface the
 * native renderer draws into. Calls for a key must follow an order: create first, destroy last,
 * and start before recording, since recording reads the path saved by start. One file path and the
 * key that set it are shared by every player, so only one playback can be running at a time.
 * Player state reaches Dart through PlayerStateCallback, which drops repeated values and posts
 * four-value lists to the event stream on the main thread.
 */
package com.dralenex.app_player_plugin;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dralenex.AppPlayerPluginJNI;
import com.dralenex.vsprintlogplugin.LogPluginJNI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;

/**
 * One instance acts as plugin, method handler and event stream handler, so the same object is
 * registered on both channels and handed to the native renderer in create_video_player.
 */
public class AppLocalPlayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

  private EventChannel.EventSink _eventSink; //播放事件传递
  /**
   * Maps each client key to its native player handle; every call except create looks the key up
   * here and answers error -1 when it is missing, before any native call.
   */
  private ArrayMap<String, Long> playerPtrHashMap = new ArrayMap<String, Long>();
  /**
   * Keyed the same way as playerPtrHashMap so destroy can release the matching texture and Surface.
   */
  private ArrayMap<String, TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap = new ArrayMap<String, TextureRegistry.SurfaceTextureEntry>();
  /**
   * The Surface wrapping each key's texture, released together with its texture entry on a
   * repeated create or on destroy.
   */
  private ArrayMap<String, Surface> surfaceHashMap = new ArrayMap<String, Surface>();

  /**
   * Set in onAttachedToEngine; create_video_player needs it to make textures.
   */
  private TextureRegistry registry;

  private Activity activity;
  private String _filePath; //文件名
  /**
   * The key that set _filePath, so that destroying a different player leaves the path in place.
   */
  private String _fileClientPtr;
  private Handler _mainHandler;
  /**
   * Starts at -1 so that a first callback with playTime 0 is not dropped as a repeat.
   */
  private long _lastSec; //上次回调的播放时间
  /**
   * These three fields belong to the plugin, not to a key, so callbacks from two players are
   * compared against each other's last values.
   */
  private long _lastStatus;
  private long _lastError;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
    "app_local_player_plugin");
    // Captured before the handler is registered, so a create call never runs without a registry.
    registry = flutterPluginBinding.getTextureRegistry();
    channel.setMethodCallHandler(this);

    //播放监听事件
    final EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),
            "app_local_player_plugin/event");
    eventChannel.setStreamHandler(this);
    _mainHandler = new Handler(Looper.getMainLooper()); //主线程
    _lastSec = -1; //去重时间戳 
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Dispatches on the method name; in every call the first list element is the client key, and
    // each handler answers through result.
    if (call.method.equals("create_video_player")) {      //创建播放器
      create_video_player(call.arguments, result);
    }
    else if (call.method.equals("start_video_player")) {  //开始播放
      start_player_texture(call.arguments, result);
    }
    else if (call.method.equals("stop_video_player")) {  
      stop_player_texture(call.arguments, result);
    }
    else if (call.method.equals("destroy_video_player")) { 
      destroy_player_texture(call.arguments, result);
    }
    else if (call.method.equals("change_video_player_size")) {
      change_player_texture_size(call.arguments, result);
    }
    else if (call.method.equals("start_live_sound")) {
      start_voice_audio(call.arguments, result);
    }
    else if (call.method.equals("stop_live_sound")) {
      stop_voice_audio(call.arguments, result);
    }
    else if (call.method.equals("play_video_player")) {
      play_video_player(call.arguments, result);
    }
    else if (call.method.equals("pause_video_player")) {
      pause_video_player(call.arguments, result);
    }  
    else if (call.method.equals("start_jpeg_player")) {
      start_jpeg_player(call.arguments, result);
    } 
    else if (call.method.equals("start_record_player")) {
      start_record_player(call.arguments, result);
    } 
    else if (call.method.equals("speed_video_player")) {
      speed_video_player(call.arguments, result);
    } 
    else {
      // Any unknown method name is answered with notImplemented.
      result.notImplemented();
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Set when Dart starts listening; while it is null, PlayerStateCallback sends nothing and does
    // not update the last-sent values.
    this._eventSink = events;
  }

  @Override 
  public void onCancel(Object arguments) {
    this._eventSink = null;
  }

  //回调播放事件列表
  public void PlayerStateCallback(long clientPtr, long playTime, long totalTime, long playerStatus, long errorCode){
    // Deduplicates repeats: a callback whose playTime, status and errorCode all equal the previous
    // one is dropped, while a state change or error within the same second is still sent.
    if (null != _eventSink && (_lastSec != playTime || _lastStatus != playerStatus || _lastError != errorCode)) {
      // Event payload is always four longs in this order: playTime, totalTime, playerStatus,
      // errorCode.
      ArrayList list = new ArrayList(4);
      list.add(playTime); //秒
      list.add(totalTime);
      list.add(playerStatus);
      list.add(errorCode);
      // The last-sent values are updated before posting, so a repeat arriving before the runnable
      // runs is already filtered out.
      _lastSec = playTime;
      _lastStatus = playerStatus;
      _lastError = errorCode;

      // Delivery is posted to the main looper because Flutter's event sink must be used on the
      // platform thread, whatever thread the callback ran on.
      _mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // _eventSink is read again when the runnable runs, not when it was posted; if onCancel
          // ran in between, there is no one to send to.
          if (null != _eventSink) {
            _eventSink.success(list);
          }
        }
      });
    }
  }

  //创建播放器
  private void create_video_player(Object arguments, Result result) {
    // Expects exactly [key, width, height], for example ["7", 640, 360]; the class must be
    // ArrayList itself and anything else answers error -1.
    if (arguments.getClass() != ArrayList.class  || ((ArrayList) arguments).size() != 3) {
      result.error("-1", "参数错误", "create_video_player");
      return;
    } 
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();

    Long playerPtr = playerPtrHashMap.get(clientPtr);
    LogPluginJNI.PrintLog("create_video_player beg clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0); //记录log

    // A key that was created before keeps its native player, so a second create only adds a new
    // texture and render target.
    if (null == playerPtr) {
      //创建播放器资源
      playerPtr = AppPlayerPluginJNI.CreateAppPlayer();
      playerPtrHashMap.put(clientPtr, playerPtr);
    }
    // Cast through Number so the value works whether the codec delivered an Integer or a Long.
    int width = ((Number) params.get(1)).intValue();
    int height = ((Number) params.get(2)).intValue();

    //创建Surface纹理 扔进队列
    final TextureRegistry.SurfaceTextureEntry textureEntry = registry.createSurfaceTexture();
    SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
    Surface surface = new Surface(surfaceTexture);
    // The new Surface is handed to the renderer before the old texture and Surface for this key
    // are released below.
    AppPlayerPluginJNI.CreateRender(this, surface, width, height, 2, playerPtr, 0);
    // A repeated create for the same clientPtr replaces the stored texture, so the earlier one
    // and its Surface are released here.
    if (null != surfaceTextureHashMap.get(clientPtr)) {
      surfaceTextureHashMap.get(clientPtr).release();
      surfaceHashMap.get(clientPtr).release();
    }
    surfaceTextureHashMap.put(clientPtr, textureEntry);
    surfaceHashMap.put(clientPtr, surface);
    // The texture id is what Dart uses to display the rendered frames.
    result.success(textureEntry.id());
    LogPluginJNI.PrintLog("create_video_player end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0); 
  }

  //开始播放
  private void start_player_texture(Object arguments, Result result) {
    // While any player's playback holds _filePath, start answers false without a native call; the
    // path is cleared by stop for any key or by destroy of the key that set it.
    if (_filePath != null) {
      result.success(false);
      return;
    }

    // Expects [key, filePath] and does not check the list shape.
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "start_player_texture", "playerPtr null");
      return;
    } 
    LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + playerPtr, 0); //记录log

    String file = params.get(1).toString();
    AppPlayerPluginJNI.StartVideo(playerPtr, 2, 0, file);
    // Recording later reads this path as its source, so it is set only after StartVideo and
    // cleared by stop or by destroy of this clientPtr.
    _filePath = file; //保存文件名(后面录像会用到) 
    _fileClientPtr = clientPtr;
    result.success(true);
    LogPluginJNI.PrintLog("start_player_texture end playerPtr:" + playerPtr, 0); //记录log
  }

  //终止播放
  private void stop_player_texture(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    Long playerPtr = playerPtrHashMap.get(clientPtr);

    if (null == playerPtr) {
      result.error("-1", "stop_player_texture", "playerPtr null");
      return;
    } 
    LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + playerPtr, 0); //记录log

    // The native return value is only logged; Dart always receives true once the key is found.
    int ret = AppPlayerPluginJNI.StopVideo(playerPtr);
    result.success(true);
    // Unlike destroy, stop clears the shared path whichever key is stopped, not only the key that
    // started playback.
    _filePath = null; //终端回放 清空文件名(后面录像会用到)

    LogPluginJNI.PrintLog("stop_player_texture end clientPtr:" + " playerPtr:" + playerPtr + " ret:" + ret, 0); 
  }

  //销毁player 释放纹理
  private int destroy_player_texture(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();

    LogPluginJNI.PrintLog("destroy_player_texture:", 0);
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "destroy_player_texture");
      return -1;
    }
    
    // The native render is destroyed before the key is removed, so any later call with this key
    // answers error -1.
    int ret = AppPlayerPluginJNI.destroyRender(playerPtr);
    playerPtrHashMap.remove(clientPtr);
    // Clears the shared file path only when this clientPtr started the playback.
    if (clientPtr.equals(_fileClientPtr)) {
      _filePath = null; //释放
    }
    TextureRegistry.SurfaceTextureEntry textureEntry = surfaceTextureHashMap.get(clientPtr);
    surfaceTextureHashMap.remove(clientPtr);
    // Assumes create stored a texture for every clientPtr in playerPtrHashMap; a missing entry
    // throws here.
    textureEntry.release();
    surfaceHashMap.get(clientPtr).release();
    surfaceHashMap.remove(clientPtr);

    result.success(true);
    LogPluginJNI.PrintLog("destroy_player_texture end clientPtr:" + " ret:" + ret, 0);  
    // The int result is not read by onMethodCall; Dart only sees what was sent through result.
    return 1;
  }

  // 改变画布大小
  private int change_player_texture_size(Object arguments, Result result) {
    // Same shape rule as create: exactly [key, width, height] in a plain ArrayList.
    if (arguments.getClass() != ArrayList.class  || ((ArrayList) arguments).size() != 3) {
      result.error("-1", "参数错误", "change_player_texture_size");
      return -1;
    } 
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString(); //长引用地址
    int width = ((Number) params.get(1)).intValue();
    int height = ((Number) params.get(2)).intValue();
    LogPluginJNI.PrintLog("change_player_texture_size:" + clientPtr, 0);
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "change_player_texture_size");
      return -1;
    } 

    // The native return value is logged and returned, but Dart receives true regardless of it.
    int ret = AppPlayerPluginJNI.changeSizeRender(playerPtr, width, height);
    result.success(true); 
    LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:" + clientPtr + " ret:" + ret, 0); 
    return ret; 
  }

  //开启声音播放
  private void start_voice_audio(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "start_voice_audio");
      return;
    } 
    // Audio is started on the already created player; the key only has to exist, and no playback
    // needs to be running.
    LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:" + clientPtr, 0); 
    AppPlayerPluginJNI.StartVoice(playerPtr, 0, 0, false);
    LogPluginJNI.PrintLog("start_voice_audio end clientPtr:" + clientPtr, 0); 
    result.success(true);
  }

  //停止声音播放
  private void stop_voice_audio(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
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

  //开始拍照
  private void start_jpeg_player(Object arguments, Result result) {
    // Expects [key, outputFileName].
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    String fileName = params.get(1).toString(); //文件名

    LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:" + clientPtr, 0); 
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "start_jpeg_player");
      return;
    } 
    if (fileName == null) {
      result.success(false);
    } else {
      // The boolean from the native screenshot call is passed straight back to Dart.
      result.success(AppPlayerPluginJNI.Screenshot(playerPtr, fileName));
    } 
    LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:" + clientPtr, 0); 
  }

  //开始录像
  private void start_record_player(Object arguments, Result result) {
    // Expects [key, startPts, endPts, outputFileName]; the source file is not an argument but the
    // path saved by start_player_texture.
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    long startPts = ((Number)params.get(1)).longValue();
    long endPts = ((Number)params.get(2)).longValue();
    String fileName = params.get(3).toString();

    LogPluginJNI.PrintLog("start_record_player beg clientPtr:" + clientPtr, 0);
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "start_record_player");
      return;
    } 
    // Answers false when no playback has set _filePath, for example after a stop call for any key.
    if (fileName == null || _filePath == null) {
      result.success(false);
    } else {
      result.success(AppPlayerPluginJNI.RecordPlayer(playerPtr, startPts, endPts, _filePath, fileName));
    } 
    LogPluginJNI.PrintLog("start_record_player end clientPtr:" + clientPtr, 0); 
  }

  //恢复播放
  private void play_video_player(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    // The pts from Dart is passed to PlayVideo as the position to resume from; its return value is
    // only logged.
    long pts = ((Number)params.get(1)).longValue();
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "play_video_player");
      return;
    } 
    LogPluginJNI.PrintLog("play_video_player beg clientPtr:" + clientPtr, 0); 
    int ret = AppPlayerPluginJNI.PlayVideo(playerPtr, pts);
    LogPluginJNI.PrintLog("play_video_player end clientPtr:" + clientPtr + " ret:" + ret, 0); 
    result.success(true);
  }

  //播放暂停
  private void pause_video_player(Object arguments, Result result) {
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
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


  //设置播放倍速
  private void speed_video_player(Object arguments, Result result) {
    // Expects [key, speed]; the speed is converted to float, so 2 or 2.0 from Dart both arrive as
    // 2.0f.
    ArrayList params = (ArrayList) arguments;
    String clientPtr = params.get(0).toString();
    Long playerPtr = playerPtrHashMap.get(clientPtr);
    if (null == playerPtr) {
      result.error("-1", "render null", "speed_video_player");
      return;
    } 
    LogPluginJNI.PrintLog("speed_video_player beg clientPtr:" + clientPtr, 0); 
    float value = ((Number)params.get(1)).floatValue();
    AppPlayerPluginJNI.SpeedVideo(playerPtr, value);
    LogPluginJNI.PrintLog("speed_video_player end clientPtr:" + clientPtr, 0); 
    result.success(true);
  }

  /**
   * The activity and engine lifecycle callbacks below are empty, so native players, textures and
   * Surfaces are released only by destroy_video_player calls.
   */
  @Override  public void onDetachedFromActivityForConfigChanges() {}

  @Override public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {}

  @Override public void onDetachedFromActivity() {}

  @Override public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {}
}
