/*
 * Receives WeChat's callback intents, in onCreate on a new launch and in onNewIntent when the
 * activity is reused, hands each to WeChatPlugin.handleIntent for dispatch to Dart, and finishes
 * at once.
 */
package com.lorbevex.cloud.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralenex.wechat.WeChatPlugin;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatPlugin.handleIntent(getIntent());

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        WeChatPlugin.handleIntent(intent);

        finish();
    }
}
