// Stand-in for the OPPO push SDK's compatible data message service: the same handling as
// DataMessageCallbackService, for the older message channel.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
