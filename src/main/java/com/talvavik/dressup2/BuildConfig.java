package com.talvavik.dressup2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
