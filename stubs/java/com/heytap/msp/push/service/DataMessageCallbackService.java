// Stand-in for the OPPO push SDK's data message service: the host (the SDK's place) hands a
// message to processMessage(Context, message); the base logs its content.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
  public void processMessage(Context context, DataMessage message) {
    Log.d("DataMessageCallback", "data message: " + message.getContent());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
