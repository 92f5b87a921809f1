// Stand-in for the Xiaomi push SDK's message, filled through its setters by whoever delivers it.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
  private String alias, category, content, description, messageId, title, topic, userAccount;
  private int messageType, notifyId, notifyType, passThrough;
  private HashMap<String, String> extra = new HashMap<>();

  public String getAlias() { return alias; }
  public String getCategory() { return category; }
  public String getContent() { return content; }
  public String getDescription() { return description; }
  public Map<String, String> getExtra() { return extra; }
  public String getMessageId() { return messageId; }
  public int getMessageType() { return messageType; }
  public int getNotifyId() { return notifyId; }
  public int getNotifyType() { return notifyType; }
  public int getPassThrough() { return passThrough; }
  public String getTitle() { return title; }
  public String getTopic() { return topic; }
  public String getUserAccount() { return userAccount; }

  public void setAlias(String alias) { this.alias = alias; }
  public void setCategory(String category) { this.category = category; }
  public void setContent(String content) { this.content = content; }
  public void setDescription(String description) { this.description = description; }
  public void setExtra(Map<String, String> extra) { this.extra = new HashMap<>(extra); }
  public void setMessageId(String messageId) { this.messageId = messageId; }
  public void setMessageType(int messageType) { this.messageType = messageType; }
  public void setNotifyId(int notifyId) { this.notifyId = notifyId; }
  public void setNotifyType(int notifyType) { this.notifyType = notifyType; }
  public void setPassThrough(int passThrough) { this.passThrough = passThrough; }
  public void setTitle(String title) { this.title = title; }
  public void setTopic(String topic) { this.topic = topic; }
  public void setUserAccount(String userAccount) { this.userAccount = userAccount; }

  @Override
  public String toString() {
    return "messageId=" + messageId + " title=" + title + " content=" + content;
  }
}
