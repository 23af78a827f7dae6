package com.talredor.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int vp_logo = 0x7f040013;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080002;
    public static int ic_launcher_foreground = 0x7f080001;
  }
}
