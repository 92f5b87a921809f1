/*
 * Passes each OPPO compatible data message to the superclass with the application context instead
 * of the service context, then calls getContent on it and discards the result.
 */
package com.lorbevex.oppo_push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class PushMessageService extends CompatibleDataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context.getApplicationContext(), message);
        message.getContent();
    }
}
