/*
 * Every method is a static native call into the appplayerplugin library, which is loaded when the
 * class is first initialised. Per-player calls take the handle as playerPtr, and several also take
 * clientPtr, the caller's client handle. SaveMP4File and CancelSaveMP4File take no player.
 */
package com.dralenex;

import android.view.Surface;

import com.dralenex.app_player_plugin.PlayerPluginJNICallback;

/**
 * Native player used by the live, TF card and local player plugins. Handles are the values
 * CreateAppPlayer returns; state and MP4 progress come back through the callback given to Init.
 */
public class AppPlayerPluginJNI {
        static {
                 // If the library cannot be loaded, class initialisation fails and the first use
                 // of any method throws.
                 System.loadLibrary("appplayerplugin");
        }
        public static native int Init(PlayerPluginJNICallback callback);
        public static native int DeInit();
        public static native long CreateAppPlayer();
        public static native int CreateRender(Object plugin, Surface surface, int width, int height, int type, long playerPtr, long clientPtr);
        public static native int destroyRender(long playerPtr);
        public static native int changeSizeRender(long playerPtr, int width, int height);
        public static native int StartVideo(long playerPtr, int type, long clientPtr, String path);
        public static native int StopVideo(long playerPtr);
        public static native int PlayVideo(long playerPtr, long pts);
        public static native int PauseVideo(long playerPtr);
        public static native int SpeedVideo(long playerPtr, float speed);
        public static native int DragVideo(long playerPtr, int offset);
        public static native int StartVoice(long playerPtr, long clientPtr, int dataType, boolean mute);
        public static native int StopVoice(long playerPtr);
        public static native int StartTalk(long playerPtr, long clientPtr, int dataType, boolean mute);
        public static native int StopTalk(long playerPtr);
        public static native int TalkData(long playerPtr, byte[] data, int len);
        public static native boolean Screenshot(long playerPtr, String path);
        public static native boolean RecordPlayer(long playerPtr, long begSec, long endSec, String srcPath, String dstPath);
        /**
         * Takes its own callback rather than relying on the one given to Init.
         */
        public static native boolean SaveMP4File(PlayerPluginJNICallback callback, String srcPath, String dstPath);
        public static native boolean CancelSaveMP4File();
}
