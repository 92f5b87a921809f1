// Stand-in for the OPPO push SDK's data message (served by no registry): getContent() is its content.
package com.heytap.msp.push.mode;

public class DataMessage {
  private final String content;

  public DataMessage(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
