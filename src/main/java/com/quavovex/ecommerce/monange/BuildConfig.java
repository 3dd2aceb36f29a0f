package com.quavovex.ecommerce.monange;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavovex.ecommerce.myange";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.27";
  public static final int VERSION_CODE = 96;
}
