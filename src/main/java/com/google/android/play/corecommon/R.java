package com.google.android.play.corecommon;

/** Shim to provide access to a small subset of the resources from Google Play Core */
public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_PlayCore_Transparent = 2131689850;
  }
}
