package ru.evrivia.sdk.vast;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.evrivia.sdk.vast";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2400;
  public static final String VERSION_NAME = "2.4";
}
