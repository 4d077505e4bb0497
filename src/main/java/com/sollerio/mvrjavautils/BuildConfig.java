package com.sollerio.mvrjavautils;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
