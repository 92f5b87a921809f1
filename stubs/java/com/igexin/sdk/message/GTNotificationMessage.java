// Stand-in for the Getui SDK's notification message, built by whoever delivers it.
package com.igexin.sdk.message;

public class GTNotificationMessage {
  private final String messageId, taskId, title, content, appid, clientId, pkgName;

  public GTNotificationMessage(String messageId, String taskId, String title, String content,
      String appid, String clientId, String pkgName) {
    this.messageId = messageId;
    this.taskId = taskId;
    this.title = title;
    this.content = content;
    this.appid = appid;
    this.clientId = clientId;
    this.pkgName = pkgName;
  }

  public String getMessageId() { return messageId; }
  public String getTaskId() { return taskId; }
  public String getTitle() { return title; }
  public String getContent() { return content; }
  public String getAppid() { return appid; }
  public String getClientId() { return clientId; }
  public String getPkgName() { return pkgName; }
}
