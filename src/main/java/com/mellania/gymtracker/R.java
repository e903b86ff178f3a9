package com.mellania.gymtracker;

public final class R {
  private R() {}
  public static final class color { public static int ic_launcher_background = 2131034183, w_ink = 2131034220, w_muted = 2131034221, w_paper = 2131034222, w_pink = 2131034223, w_rule = 2131034224, w_yellow = 2131034225; private color(){} }
  public static final class drawable { public static int alarm_close = 2131165264, alarm_creatine = 2131165265, alarm_halftone = 2131165266, alarm_thumb = 2131165267, ic_launcher_background = 2131165305, ic_launcher_foreground = 2131165306, ic_stat_chat = 2131165310, splash = 2131165326, widget_bg = 2131165330, widget_chip_pr = 2131165331, widget_flame_0 = 2131165332, widget_flame_1 = 2131165333, widget_flame_2 = 2131165334, widget_flame_3 = 2131165335, widget_stage_left = 2131165336; private drawable(){} }
  public static final class id { public static int widget_flame = 2131230928, widget_image = 2131230929, widget_label = 2131230930, widget_line = 2131230931, widget_num = 2131230932, widget_num_shadow = 2131230933, widget_pr = 2131230934, widget_pts = 2131230935, widget_root = 2131230936, widget_value = 2131230937; private id(){} }
  public static final class layout { public static int activity_main = 2131427356, widget_mascot = 2131427375, widget_mascot_small = 2131427376, widget_mascot_wide = 2131427377; private layout(){} }
  public static final class mipmap { public static int ic_launcher = 2131492864, ic_launcher_foreground = 2131492865, ic_launcher_round = 2131492866; private mipmap(){} }
  public static final class string { public static int app_name = 2131623966, custom_url_scheme = 2131623993, default_web_client_id = 2131623994, gcm_defaultSenderId = 2131623999, google_api_key = 2131624000, google_app_id = 2131624001, google_crash_reporting_api_key = 2131624002, google_storage_bucket = 2131624003, health_connect_privacy_policy_url = 2131624004, package_name = 2131624006, project_id = 2131624007, title_activity_main = 2131624010, widget_description = 2131624011; private string(){} }
  public static final class style { public static int AppTheme = 2131689477, AppTheme_NoActionBar = 2131689478, AppTheme_NoActionBarLaunch = 2131689479; private style(){} }
  public static final class xml { public static int config = 2131820544, file_paths = 2131820545, mascot_widget_info = 2131820548; private xml(){} }
}
