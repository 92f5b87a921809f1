// Stand-in for the Getui SDK's pass-through message, built by whoever delivers it.
package com.igexin.sdk.message;

public class GTTransmitMessage {
  private final String messageId, taskId, payloadId, appid, clientId, pkgName;
  private final byte[] payload;

  public GTTransmitMessage(String messageId, String taskId, byte[] payload, String payloadId,
      String appid, String clientId, String pkgName) {
    this.messageId = messageId;
    this.taskId = taskId;
    this.payload = payload;
    this.payloadId = payloadId;
    this.appid = appid;
    this.clientId = clientId;
    this.pkgName = pkgName;
  }

  public String getMessageId() { return messageId; }
  public String getTaskId() { return taskId; }
  public byte[] getPayload() { return payload; }
  public String getPayloadId() { return payloadId; }
  public String getAppid() { return appid; }
  public String getClientId() { return clientId; }
  public String getPkgName() { return pkgName; }
}
