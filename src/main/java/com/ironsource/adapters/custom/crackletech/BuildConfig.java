package com.ironsource.adapters.custom.crackletech;

public final class BuildConfig {
  public static final String ADAPTER_VERSION = "1.2.6.1";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ironsource.adapters.custom.crackletech";
}
