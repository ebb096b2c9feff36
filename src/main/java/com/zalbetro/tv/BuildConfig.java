package com.zalbetro.tv;

/** Android 构建配置：Gradle 生成的应用 ID、版本号、flavor 与平台开关。 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalbetro.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "0.5.0";
  public static final boolean DESKTOP = Boolean.parseBoolean("false");
  public static final String CRASH_ENDPOINT = "";
  public static final String CRASH_TOKEN = "";
}
