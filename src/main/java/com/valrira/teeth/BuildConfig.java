package com.valrira.teeth;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
