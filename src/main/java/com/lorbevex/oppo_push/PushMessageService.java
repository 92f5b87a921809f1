package com.lorbevex.oppo_push;

import android.content.Context;

import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class PushMessageService extends CompatibleDataMessageCallbackService {

    @Override
    public void a(Context context, e.f.b.a.c.b message) {
        // The application context is passed on, not the service context.
        super.a(context.getApplicationContext(), message);
        message.c();
    }
}
