package app.myagent.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034168;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165280;
    public static int ic_launcher_foreground = 2131165281;
    public static int ic_stat_agent = 2131165282;
    public static int ic_stat_vesta = 2131165283;
    public static int splash = 2131165298;
    public static int splash_icon = 2131165299;
    public static int widget_bg = 2131165303;
    public static int widget_btn = 2131165304;
    public static int widget_mic = 2131165305;
    private drawable() {}
  }

  public static final class id {
    public static int widget_ask = 2131230912;
    public static int widget_ask_text = 2131230913;
    public static int widget_voice = 2131230914;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int widget_ask = 2131427374;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
    private mipmap() {}
  }

  public static final class string {
    public static int action_stop = 2131558427;
    public static int app_name = 2131558429;
    public static int custom_url_scheme = 2131558437;
    public static int err_no_settings = 2131558438;
    public static int err_open = 2131558439;
    public static int err_overlay = 2131558440;
    public static int err_pdf = 2131558441;
    public static int err_share = 2131558442;
    public static int island_allow = 2131558443;
    public static int island_approve = 2131558444;
    public static int island_ask = 2131558445;
    public static int island_channel = 2131558446;
    public static int island_deny = 2131558447;
    public static int island_on = 2131558448;
    public static int island_ready = 2131558449;
    public static int island_tap = 2131558450;
    public static int notif_news_channel = 2131558452;
    public static int notif_phone_channel = 2131558453;
    public static int notif_phone_text = 2131558454;
    public static int notif_phone_title = 2131558455;
    public static int notif_tasks_channel = 2131558456;
    public static int notif_update_body_site = 2131558457;
    public static int notif_update_body_store = 2131558458;
    public static int notif_update_title = 2131558459;
    public static int package_name = 2131558460;
    public static int phone_control_description = 2131558461;
    public static int phone_control_label = 2131558462;
    public static int routine_failed = 2131558463;
    public static int screen_share_channel = 2131558464;
    public static int screen_share_text = 2131558465;
    public static int screen_share_title = 2131558466;
    public static int title_activity_main = 2131558469;
    public static int use_pin = 2131558470;
    public static int wake_channel = 2131558471;
    public static int wake_on = 2131558472;
    public static int wake_pause = 2131558473;
    public static int wake_tip = 2131558474;
    public static int widget_ask = 2131558475;
    public static int widget_desc = 2131558476;
    public static int widget_voice = 2131558477;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_Assist = 2131623942;
    public static int AppTheme_NoActionBar = 2131623943;
    public static int AppTheme_NoActionBarLaunch = 2131623944;
    private style() {}
  }

  public static final class xml {
    public static int agent_accessibility = 2131755008;
    public static int config = 2131755009;
    public static int data_extraction_rules = 2131755010;
    public static int file_paths = 2131755011;
    public static int recognition_service = 2131755012;
    public static int voice_interaction = 2131755013;
    public static int widget_ask_info = 2131755014;
    private xml() {}
  }
}
