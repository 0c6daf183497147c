package com.fenberen.cast;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
