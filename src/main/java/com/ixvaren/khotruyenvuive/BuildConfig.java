package com.ixvaren.khotruyenvuive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
