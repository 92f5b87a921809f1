// Stand-in for Huawei push's message: built from a Bundle whose keys are the field names that
// HuaweiPushChannel sends, with "data" and "notification" as nested bundles.
package com.huawei.hms.push;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getCollapseKey() { return bundle.getString("collapse_key"); }
  public String getFrom() { return bundle.getString("from"); }
  public String getMessageId() { return bundle.getString("message_id"); }
  public String getMessageType() { return bundle.getString("message_type"); }
  public int getOriginalUrgency() { return bundle.getInt("original_urgency"); }
  public int getUrgency() { return bundle.getInt("urgency"); }
  public long getSentTime() { return bundle.getLong("sent_time"); }
  public String getTo() { return bundle.getString("to"); }
  public int getTtl() { return bundle.getInt("ttl"); }
  public String getToken() { return bundle.getString("token"); }

  public Map<String, String> getDataOfMap() {
    Map<String, String> data = new HashMap<>();
    Bundle b = bundle.getBundle("data");
    if (b != null) {
      for (String key : b.keySet()) {
        data.put(key, b.getString(key));
      }
    }
    return data;
  }

  public Notification getNotification() {
    Bundle b = bundle.getBundle("notification");
    return b == null ? null : new Notification(b);
  }

  public static class Notification {
    private final Bundle b;

    Notification(Bundle b) {
      this.b = b;
    }

    private Uri uri(String key) {
      String s = b.getString(key);
      return s == null ? null : Uri.parse(s);
    }

    public String getBody() { return b.getString("body"); }
    public String[] getBodyLocalizationArgs() { return b.getStringArray("body_localization_args"); }
    public String getBodyLocalizationKey() { return b.getString("body_localization_key"); }
    public String getChannelId() { return b.getString("channel_id"); }
    public String getClickAction() { return b.getString("click_action"); }
    public String getColor() { return b.getString("color"); }
    public String getIcon() { return b.getString("icon"); }
    public Uri getImageUrl() { return uri("image_url"); }
    public Uri getLink() { return uri("link"); }
    public String getSound() { return b.getString("sound"); }
    public String getTag() { return b.getString("tag"); }
    public String getTitle() { return b.getString("title"); }
    public String[] getTitleLocalizationArgs() { return b.getStringArray("title_localization_args"); }
    public String getTitleLocalizationKey() { return b.getString("title_localization_key"); }
    public int getBadgeNumber() { return b.getInt("badge_number"); }
    public int getImportance() { return b.getInt("importance"); }
    public String getIntentUri() { return b.getString("intent_url"); }
    public int[] getLightSettings() { return b.getIntArray("light_settings"); }
    public int getNotifyId() { return b.getInt("notify_id"); }
    public String getTicker() { return b.getString("ticker"); }
    public long[] getVibrateConfig() { return b.getLongArray("vibrate_config"); }
    public int getVisibility() { return b.getInt("visibility"); }
    public long getWhen() { return b.getLong("when"); }
  }
}
