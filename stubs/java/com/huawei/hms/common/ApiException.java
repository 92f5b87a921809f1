// Stand-in for the Huawei Mobile Services error thrown by HmsInstanceId.getToken.
package com.huawei.hms.common;

public class ApiException extends Exception {
  public ApiException(String message) {
    super(message);
  }
}
