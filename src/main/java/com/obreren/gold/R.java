package com.obreren.gold;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int back = 2131165266;

    public static int ic_back_button = 2131165298;

    public static int launch_background = 2131165300;

    public static int logo = 2131165301;

    public static int main = 2131165302;

    public static int main_on = 2131165303;

    public static int refresh = 2131165318;

    public static int ripple_effect = 2131165319;

    public static int setting = 2131165320;

    public static int setting_on = 2131165321;

    public static int share = 2131165322;

    public static int silver = 2131165323;

    public static int silver_on = 2131165324;

    public static int store = 2131165325;

    public static int store_on = 2131165326;
  }

  public static final class id {
    private id() {}

    public static int ad_view_container = 2131230786;

    public static int bottom_nav = 2131230811;

    public static int btn_agree = 2131230821;

    public static int btn_disagree = 2131230822;

    public static int btn_main = 2131230823;

    public static int btn_refresh = 2131230824;

    public static int btn_setting = 2131230825;

    public static int btn_share = 2131230826;

    public static int btn_silver = 2131230827;

    public static int btn_store = 2131230828;

    public static int fragment_container = 2131230884;

    public static int grid_brand_container = 2131230890;

    public static int grid_gjjj_container = 2131230891;

    public static int grid_gnjj_container = 2131230892;

    public static int grid_hkjj_container = 2131230893;

    public static int grid_silver_container = 2131230894;

    public static int grid_yhjj_container = 2131230895;

    public static int img_main = 2131230910;

    public static int img_setting = 2131230911;

    public static int img_silver = 2131230912;

    public static int img_store = 2131230913;

    public static int privacy_policy_text = 2131230962;

    public static int title = 2131231039;

    public static int top_bar = 2131231045;

    public static int tv_content = 2131231049;

    public static int tv_main = 2131231050;

    public static int tv_setting = 2131231051;

    public static int tv_silver = 2131231052;

    public static int tv_store = 2131231053;

    public static int tv_tips = 2131231054;

    public static int tv_title = 2131231055;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int dialog_privacy_policy = 2131427361;

    public static int fragment_main = 2131427362;

    public static int fragment_setting = 2131427363;

    public static int fragment_silver = 2131427364;

    public static int fragment_store = 2131427365;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492892;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131558405;

    public static int Theme_App_Starting = 2131558652;
  }
}
