package com.lorbevex.oppo_push;

import android.content.Context;

import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {

    @Override
    public void a(Context context, e.f.b.a.c.b message) {
        // The superclass still handles the message; c() is then called on it.
        super.a(context, message);
        message.c();
    }
}
