package com.telvator.ttcocos.tidaltownapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvator.tidaltowngooglef2p";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleProd";
  public static final int VERSION_CODE = 229;
  public static final String VERSION_NAME = "1.10.229";
  // Fields from build type: release
  // Fields from product flavor: googleProd
  public static final String BRANCH_COMMIT = "";
}
