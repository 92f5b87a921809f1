/*
 * Handles a tap on an OPPO push notification: the launching intent's extras become one JSON
 * string, which is passed to this app's main activity under two extra keys before this activity
 * closes.
 */
package com.lorbevex.push.oppo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专门接收oppo的点击message消息进行处理，然后跳转，不做业务
 */
public class OppoPushCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Log.e("lorbevex", "oppo 收到点击消息 bundle:" + bundle);
            Set<String> strings = bundle.keySet();
            JSONObject retJSON = new JSONObject();

            for (String str : strings) {
                try {
                    // Extras of any type are put as they are; JSONObject keeps numbers and
                    // booleans and writes other values as strings.
                    retJSON.put(str, bundle.get(str));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String msg = retJSON.toString();
            // JSONObject text is never empty, since an empty bundle gives "{}", so the launch
            // happens whenever extras exist.
            if (msg != null && msg.length() != 0) {
                Log.e("lorbevex", "oppo 收到点击消息 bundle:" + msg);

                // setPackage limits the implicit ACTION_MAIN intent to this app, and NEW_TASK
                // starts it in its own task.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setPackage(getPackageName());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_message", msg);
                intent.putExtra("content", msg);
                // The original extras go in as the options Bundle argument of startActivity.
                startActivity(intent, getIntent().getExtras());
            }

        } else {
            Log.e("lorbevex", "oppo 收到点击消息 Bundle null");
        }

        finish();
    }
}
