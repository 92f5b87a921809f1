/*
 * Declares the native progress and MP4 export callbacks, each carrying a client handle.
 */
package com.dralenex.app_player_plugin;

public interface PlayerPluginJNICallback {
    void PlayerStateCallback(int type, long client_handle, long cur_frame, long total_frame, long state, long buffer_index);
    void MakeMP4FileProgressCallback(long client_handle, float total_time, int ret_state);

}
