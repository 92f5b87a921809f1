package com.dralenex.xiaomi_push;

/**
 * The ROM families the push channels tell apart.
 */
public class StrategyConfig {
  /**
   * OTHER is left for a ROM that is none of the three named families.
   */
  public enum ROM_TYPE {
    EMUI, MIUI, FLYME, OTHER
  }
}
