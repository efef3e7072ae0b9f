package tech.jalvalor.core_sdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int native_button_shape = 2131231693;

    public static final int native_indicator_shape = 2131231694;

    private drawable() {}
  }

  public static final class id {
    public static final int ad_attr = 2131361879;

    public static final int ad_icon = 2131361887;

    public static final int ad_media = 2131361888;

    public static final int body_txt = 2131362044;

    public static final int cta = 2131362152;

    public static final int headline_txt = 2131362340;

    public static final int options_view = 2131363130;

    public static final int rating_bar_frame = 2131363217;

    public static final int secondary_txt = 2131363267;

    public static final int top_ll = 2131363387;

    private id() {}
  }

  public static final class layout {
    public static final int fsn_layout_template = 2131558701;

    public static final int native_banner_layout_template = 2131558906;

    public static final int native_large_layout_template = 2131558907;

    public static final int native_rectangle_layout_template = 2131558908;

    public static final int native_rectangle_vertical_layout_template = 2131558909;

    private layout() {}
  }

  public static final class string {
    public static final int ad_attr_txt = 2131951649;

    public static final int banner_ad_size_txt = 2131951716;

    public static final int countdown_seconds = 2131951871;

    public static final int native_ad_error_txt = 2131952248;

    private string() {}
  }

  public static final class style {
    public static final int CrackleFullscreenTheme = 2132017455;

    private style() {}
  }
}
