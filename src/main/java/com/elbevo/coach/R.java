package com.elbevo.coach;

public final class R {
  private R() {}

  public static final class style {
    private style() {}
    public static int Theme_Pitwall_coach = 0x7f100281;
    public static int Theme_Pitwall_coach_Splash = 0x7f100282;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001e;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
    public static int file_paths = 0x7f120002;
    public static int network_security_config = 0x7f120003;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f0700a7;
    public static int ic_launcher_foreground = 0x7f0700a8;
    public static int ic_launcher_monochrome = 0x7f0700a9;
    public static int ic_splash_icon = 0x7f0700b5;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class color {
    private color() {}
    public static int black = 0x7f050021;
    public static int pitwall_black = 0x7f0502fb;
    public static int pitwall_card = 0x7f0502fc;
    public static int pitwall_dim_gray = 0x7f0502fd;
    public static int pitwall_gray = 0x7f0502fe;
    public static int pitwall_surface = 0x7f0502ff;
    public static int pitwall_white = 0x7f050300;
    public static int racing_amber = 0x7f050309;
    public static int racing_green = 0x7f05030a;
    public static int racing_green_dark = 0x7f05030b;
    public static int racing_red = 0x7f05030c;
    public static int white = 0x7f05031d;
  }
}
