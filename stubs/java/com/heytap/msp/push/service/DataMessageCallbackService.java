// Stand-in for the OPPO push SDK's data message service: the host (the SDK's place) hands a
// message to a(Context, message); the base logs its content.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DataMessageCallbackService extends Service {
  public void a(Context context, e.f.b.a.c.b message) {
    Log.d("DataMessageCallback", "data message: " + message.c());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
