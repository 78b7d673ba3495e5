package com.valtavik.goaplay;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050038;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070060;

    public static int ic_launcher_foreground = 0x7f070061;

    public static int splash = 0x7f070070;

    public static int update_dialog_background = 0x7f070074;

    private drawable() {}
  }

  public static final class id {
    public static int downloadLabel = 0x7f080054;

    public static int downloadProgressBar = 0x7f080055;

    public static int downloadProgressText = 0x7f080056;

    public static int extractionContainer = 0x7f08005c;

    public static int extractionLabel = 0x7f08005d;

    public static int extractionProgressBar = 0x7f08005e;

    public static int extractionProgressText = 0x7f08005f;

    public static int updateMessage = 0x7f0800c0;

    public static int updateOverlay = 0x7f0800c1;

    public static int updateOverlayContainer = 0x7f0800c2;

    public static int updateStatus = 0x7f0800c3;

    public static int updateTitle = 0x7f0800c4;

    public static int webView = 0x7f0800cb;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int update_progress_overlay = 0x7f0b002e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    public static int custom_url_scheme = 0x7f0d0024;

    public static int package_name = 0x7f0d0026;

    public static int title_activity_main = 0x7f0d0029;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f100000;

    public static int file_paths = 0x7f100001;

    public static int network_security_config = 0x7f100002;

    private xml() {}
  }
}
