// Stand-in for the Getui push SDK (served by no registry; its push server is not here):
// initialize makes this install's client id, which getClientid then answers.
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
  private static final PushManager instance = new PushManager();
  private String clientId;

  public static PushManager getInstance() {
    return instance;
  }

  /**
   * Calls no onReceiveClientId, unlike Getui's initialize.
   */
  public synchronized void initialize(Context context) {
    if (clientId == null) {
      clientId = UUID.randomUUID().toString().replace("-", "");
    }
  }

  /** Null until initialize has run, as before the SDK has a client id. */
  public synchronized String getClientid(Context context) {
    return clientId;
  }
}
