package com.lorbevex.oppo_push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage message) {
        // The superclass still handles the message; getContent() is then called on it.
        super.processMessage(context, message);
        message.getContent();
    }
}
