/*
 * Loads /system/build.prop once into a Properties table and answers key lookups from it.
 */
package com.dralenex.xiaomi_push;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The device's /system/build.prop; newInstance throws IOException where it cannot be read.
 */
public class BuildProperties {
  private final Properties properties = new Properties();

  private BuildProperties() throws IOException {
    // The stream is closed even when load throws, and the exception passes out of newInstance.
    try (InputStream in = new FileInputStream(new File("/system/build.prop"))) {
      properties.load(in);
    }
  }

  public static BuildProperties newInstance() throws IOException {
    return new BuildProperties();
  }

  public boolean containsKey(Object key) {
    return properties.containsKey(key);
  }

  public String getProperty(String name) {
    // null when the name is absent.
    return properties.getProperty(name);
  }
}
