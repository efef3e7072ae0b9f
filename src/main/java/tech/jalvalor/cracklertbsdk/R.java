package tech.jalvalor.cracklertbsdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int close = 2131231102;

    public static final int crackle_privacy = 2131231151;

    private drawable() {}
  }

  public static final class id {
    public static final int btnClose = 2131362057;

    public static final int btnPrivacy = 2131362061;

    public static final int webView = 2131363469;

    private id() {}
  }

  public static final class layout {
    public static final int activity_ad = 2131558428;

    private layout() {}
  }

  public static final class style {
    public static final int Theme_CrackleRTB = 2132017819;

    private style() {}
  }
}
