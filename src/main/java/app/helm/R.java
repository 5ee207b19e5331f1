package app.helm;

public final class R {

  public static final class color {
    public static final int helm_void = 0x7f010001;
    public static final int helm_cyan = 0x7f010000;
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f020007;
    public static final int ic_launcher_foreground = 0x7f020008;
    public static final int ic_back = 0x7f020000;
    public static final int ic_bell = 0x7f020001;
    public static final int ic_chevron = 0x7f020003;
    public static final int ic_left = 0x7f020009;
    public static final int ic_lock = 0x7f02000a;
    public static final int ic_mic = 0x7f02000b;
    public static final int ic_send = 0x7f020015;
    public static final int ic_plus = 0x7f020014;
    public static final int ic_check = 0x7f020002;
    public static final int ic_stat = 0x7f020018;
    public static final int ic_shortcut_mic = 0x7f020017;
    public static final int ic_share = 0x7f020016;
    public static final int ic_info = 0x7f020006;
    public static final int ic_close = 0x7f020004;
    public static final int ic_copy = 0x7f020005;
    // Bottom nav glyphs
    public static final int ic_nav_today = 0x7f020012;
    public static final int ic_nav_chats = 0x7f02000d;
    public static final int ic_nav_inbox = 0x7f02000f;
    public static final int ic_nav_team = 0x7f020011;
    public static final int ic_nav_calendar = 0x7f02000c;
    public static final int ic_nav_money = 0x7f020010;
    public static final int ic_nav_club = 0x7f02000e;
    public static final int ic_nav_you = 0x7f020013;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f040000;
  }

  public static final class string {
    public static final int app_name = 0x7f050000;
    public static final int shortcut_listen_short = 0x7f050002;
    public static final int shortcut_listen_long = 0x7f050001;
    public static final int shortcut_note_short = 0x7f050004;
    public static final int shortcut_note_long = 0x7f050003;
  }

  public static final class xml {
    public static final int shortcuts = 0x7f070000;
  }

  public static final class font {
    public static final int unbounded_light = 0x7f030003;
    public static final int unbounded_medium = 0x7f030004;
    public static final int instrument_sans_regular = 0x7f030001;
    public static final int instrument_sans_medium = 0x7f030000;
    public static final int instrument_sans_semibold = 0x7f030002;
  }

  public static final class style {
    public static final int Theme_Helm = 0x7f060000;
  }
}
