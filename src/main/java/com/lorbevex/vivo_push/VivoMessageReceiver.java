/*
 * Receives vivo push callbacks. On a notification click it copies the message's string params into
 * a JSON object that is only logged. On registration it logs the id and stores it in the
 * VivoPushRegId singleton.
 */
package com.lorbevex.vivo_push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoMessageReceiver extends OpenClientPushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        Log.e("lorbevex", "Vivo Push onNotificationMessageClicked:msg:" + msg);

        // One catch covers the whole loop, so a JSONException from any put skips the remaining
        // keys.
        try {
            JSONObject jsonObject = new JSONObject();

            Map<String, String> params = msg.getParams();
            for (String key : params.keySet()) {
                System.out.println("key= " + key + " and value= " + params.get(key));
                jsonObject.put(key, params.get(key));
            }

            Log.e("lorbevex", "Vivo Push onNotificationMessageClicked:msg:" + jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.e("vivo", "pushtoken " + regId);
        // The registration id is forwarded to VivoPushRegId for use elsewhere.
        VivoPushRegId.getInstance().setRegId(regId);
    }

}
