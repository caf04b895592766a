package io.github.vallevio.aanext;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class array {
    public static int scope = 2130903040;

    private array() {}
  }

  public static final class color {
    public static int status_ok = 2131100599;

    private color() {}
  }

  public static final class drawable {
    public static int bg_flag_badge = 2131230842;
    public static int ic_admin_panel_settings = 2131230856;
    public static int ic_apps = 2131230857;
    public static int ic_arrow_back = 2131230858;
    public static int ic_arrow_forward = 2131230860;
    public static int ic_block = 2131230861;
    public static int ic_chevron_right = 2131230868;
    public static int ic_coffee = 2131230871;
    public static int ic_directions_car = 2131230872;
    public static int ic_error = 2131230873;
    public static int ic_extension = 2131230876;
    public static int ic_flag = 2131230877;
    public static int ic_high_quality = 2131230878;
    public static int ic_home = 2131230879;
    public static int ic_install_mobile = 2131230880;
    public static int ic_launcher_background = 2131230882;
    public static int ic_link = 2131230883;
    public static int ic_local_parking = 2131230884;
    public static int ic_music_note = 2131230893;
    public static int ic_navigation = 2131230894;
    public static int ic_notifications_off = 2131230895;
    public static int ic_push_pin = 2131230896;
    public static int ic_recents = 2131230897;
    public static int ic_restart_alt = 2131230898;
    public static int ic_search = 2131230899;
    public static int ic_shield = 2131230901;
    public static int ic_smartphone = 2131230902;
    public static int ic_speed = 2131230903;
    public static int ic_system_update = 2131230904;
    public static int ic_terminal = 2131230905;
    public static int ic_visibility_off = 2131230906;
    public static int ic_web = 2131230907;
    public static int ic_zoom_in = 2131230908;

    private drawable() {}
  }

  public static final class id {
    public static int actions = 2131296325;
    public static int app_check = 2131296338;
    public static int app_icon = 2131296339;
    public static int app_name = 2131296340;
    public static int apps = 2131296341;
    public static int badge = 2131296353;
    public static int card = 2131296370;
    public static int checks = 2131296382;
    public static int collapsing = 2131296391;
    public static int content = 2131296396;
    public static int count = 2131296402;
    public static int description = 2131296416;
    public static int done = 2131296431;
    public static int empty = 2131296450;
    public static int header = 2131296486;
    public static int icon = 2131296496;
    public static int input = 2131296507;
    public static int list_frame = 2131296523;
    public static int meta = 2131296553;
    public static int name = 2131296590;
    public static int name_layout = 2131296591;
    public static int not_active = 2131296610;
    public static int query = 2131296657;
    public static int restart_action = 2131296662;
    public static int root = 2131296669;
    public static int rows = 2131296672;
    public static int scroll = 2131296678;
    public static int search = 2131296683;
    public static int status = 2131296731;
    public static int status_card = 2131296732;
    public static int status_failed = 2131296733;
    public static int status_off = 2131296734;
    public static int status_progress = 2131296735;
    public static int status_ready = 2131296736;
    public static int status_summary = 2131296737;
    public static int summary = 2131296742;
    public static int tile = 2131296776;
    public static int title = 2131296778;
    public static int toggle = 2131296781;
    public static int toolbar = 2131296782;
    public static int type_number = 2131296798;
    public static int type_switch = 2131296799;
    public static int type_text = 2131296800;
    public static int types = 2131296801;
    public static int update_banner = 2131296806;
    public static int update_summary = 2131296807;
    public static int update_title = 2131296808;
    public static int value = 2131296810;
    public static int value_layout = 2131296811;

    private id() {}
  }

  public static final class layout {
    public static int activity_category = 2131492892;
    public static int activity_settings = 2131492893;
    public static int activity_status = 2131492894;
    public static int activity_welcome = 2131492895;
    public static int dialog_flag = 2131492912;
    public static int dialog_pinned_apps = 2131492913;
    public static int item_app_choice = 2131492916;
    public static int item_category = 2131492917;
    public static int item_category_header = 2131492918;
    public static int item_field = 2131492919;
    public static int item_flag = 2131492920;
    public static int item_home_intro = 2131492921;
    public static int item_label = 2131492922;
    public static int item_search = 2131492923;
    public static int item_section = 2131492924;
    public static int item_setting = 2131492925;
    public static int item_status_hero = 2131492926;
    public static int item_update_banner = 2131492927;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_monochrome = 2131623938;

    private mipmap() {}
  }

  public static final class plurals {
    public static int flags_count = 2131689472;
    public static int hook_status_attention = 2131689473;
    public static int hook_status_used = 2131689474;
    public static int settings_count = 2131689476;

    private plurals() {}
  }

  public static final class string {
    public static int about_status_summary = 2131755035;
    public static int android_auto_choice = 2131755036;
    public static int any_app_launcher = 2131755038;
    public static int any_app_launcher_summary = 2131755039;
    public static int any_car_app = 2131755040;
    public static int any_car_app_summary = 2131755041;
    public static int app_name = 2131755042;
    public static int buy_me_a_coffee = 2131755055;
    public static int buy_me_a_coffee_summary = 2131755056;
    public static int category_about = 2131755064;
    public static int category_about_body = 2131755065;
    public static int category_about_summary = 2131755066;
    public static int category_apps = 2131755067;
    public static int category_apps_body = 2131755068;
    public static int category_apps_summary = 2131755069;
    public static int category_custom = 2131755070;
    public static int category_custom_body = 2131755071;
    public static int category_custom_summary = 2131755072;
    public static int category_driving = 2131755073;
    public static int category_driving_body = 2131755074;
    public static int category_driving_summary = 2131755075;
    public static int category_notifications = 2131755076;
    public static int category_notifications_body = 2131755077;
    public static int category_notifications_summary = 2131755078;
    public static int category_screen = 2131755079;
    public static int category_screen_body = 2131755080;
    public static int category_screen_summary = 2131755081;
    public static int category_system = 2131755082;
    public static int category_system_body = 2131755083;
    public static int category_system_summary = 2131755084;
    public static int check_android_auto = 2131755088;
    public static int check_android_auto_summary = 2131755089;
    public static int check_root = 2131755090;
    public static int check_root_summary = 2131755091;
    public static int check_xposed = 2131755092;
    public static int check_xposed_summary = 2131755093;
    public static int credit_aa_mods = 2131755095;
    public static int credit_aa_mods_summary = 2131755096;
    public static int custom_tile = 2131755097;
    public static int custom_tile_summary = 2131755098;
    public static int custom_tile_url = 2131755099;
    public static int default_media = 2131755100;
    public static int default_nav = 2131755101;
    public static int description = 2131755102;
    public static int flags_add = 2131755108;
    public static int flags_add_summary = 2131755109;
    public static int flags_add_title = 2131755110;
    public static int flags_all = 2131755111;
    public static int flags_body = 2131755112;
    public static int flags_custom = 2131755113;
    public static int flags_default = 2131755114;
    public static int flags_empty = 2131755115;
    public static int flags_hint = 2131755116;
    public static int flags_invalid = 2131755117;
    public static int flags_invalid_value = 2131755118;
    public static int flags_manage = 2131755119;
    public static int flags_managed_note = 2131755120;
    public static int flags_meta = 2131755121;
    public static int flags_meta_custom = 2131755122;
    public static int flags_modified = 2131755123;
    public static int flags_name = 2131755124;
    public static int flags_name_hint = 2131755125;
    public static int flags_name_invalid = 2131755126;
    public static int flags_none = 2131755127;
    public static int flags_overridden = 2131755128;
    public static int flags_raw = 2131755129;
    public static int flags_raw_helper = 2131755130;
    public static int flags_raw_summary = 2131755131;
    public static int flags_reset = 2131755132;
    public static int flags_reset_all = 2131755133;
    public static int flags_reset_all_message = 2131755134;
    public static int flags_reset_all_summary = 2131755135;
    public static int flags_save = 2131755136;
    public static int flags_saved = 2131755137;
    public static int flags_search = 2131755138;
    public static int flags_status = 2131755139;
    public static int flags_title = 2131755140;
    public static int flags_type = 2131755141;
    public static int flags_type_number = 2131755142;
    public static int flags_type_switch = 2131755143;
    public static int flags_type_text = 2131755144;
    public static int flags_value = 2131755145;
    public static int framework_help_message = 2131755146;
    public static int framework_help_title = 2131755147;
    public static int group_advanced = 2131755148;
    public static int group_alerts = 2131755149;
    public static int group_app = 2131755150;
    public static int group_compatibility = 2131755151;
    public static int group_defaults = 2131755152;
    public static int group_driver_access = 2131755153;
    public static int group_launcher = 2131755154;
    public static int group_microg = 2131755155;
    public static int group_module = 2131755156;
    public static int group_on_screen = 2131755157;
    public static int group_performance = 2131755158;
    public static int group_phone_apps = 2131755159;
    public static int group_phone_screen = 2131755160;
    public static int group_privacy = 2131755161;
    public static int group_prototype = 2131755162;
    public static int headunit_ended = 2131755163;
    public static int headunit_unreachable = 2131755164;
    public static int hide_news_weather = 2131755166;
    public static int hide_news_weather_summary = 2131755167;
    public static int home_settings = 2131755168;
    public static int hook_status = 2131755169;
    public static int hook_status_all_good = 2131755170;
    public static int hook_status_failed = 2131755171;
    public static int hook_status_failed_group = 2131755172;
    public static int hook_status_installed = 2131755173;
    public static int hook_status_no_failures = 2131755174;
    public static int hook_status_no_report = 2131755175;
    public static int hook_status_no_report_body = 2131755176;
    public static int hook_status_off = 2131755177;
    public static int hook_status_off_group = 2131755178;
    public static int hook_status_ready = 2131755179;
    public static int hook_status_ready_group = 2131755180;
    public static int hook_status_waiting = 2131755181;
    public static int later = 2131755184;
    public static int lighter = 2131755185;
    public static int lighter_summary = 2131755186;
    public static int microg = 2131755233;
    public static int microg_install_button = 2131755234;
    public static int microg_install_message = 2131755235;
    public static int microg_install_title = 2131755236;
    public static int microg_installed = 2131755237;
    public static int microg_location_button = 2131755238;
    public static int microg_location_message = 2131755239;
    public static int microg_location_title = 2131755240;
    public static int microg_missing = 2131755241;
    public static int microg_summary = 2131755242;
    public static int microg_system_message = 2131755243;
    public static int microg_system_title = 2131755244;
    public static int mute_notifications = 2131755317;
    public static int mute_notifications_summary = 2131755318;
    public static int no_forced_apps = 2131755321;
    public static int no_forced_apps_summary = 2131755322;
    public static int no_lockouts = 2131755323;
    public static int no_lockouts_summary = 2131755324;
    public static int no_telemetry = 2131755325;
    public static int no_telemetry_summary = 2131755326;
    public static int not_active = 2131755327;
    public static int notification_timeout = 2131755328;
    public static int notification_timeout_default = 2131755329;
    public static int notification_timeout_seconds = 2131755330;
    public static int open_auto_failed = 2131755331;
    public static int phone_app_size = 2131755337;
    public static int phone_app_size_default = 2131755338;
    public static int phone_screen = 2131755339;
    public static int phone_screen_summary = 2131755340;
    public static int pinned_apps = 2131755341;
    public static int pinned_apps_none = 2131755342;
    public static int recents = 2131755343;
    public static int recents_close = 2131755344;
    public static int recents_close_all = 2131755345;
    public static int recents_empty = 2131755346;
    public static int recents_summary = 2131755347;
    public static int recents_title = 2131755348;
    public static int restart_aa_failed = 2131755349;
    public static int restart_open_auto = 2131755350;
    public static int search_apps = 2131755351;
    public static int search_no_apps = 2131755353;
    public static int settings_apply_later = 2131755357;
    public static int start_on_launcher = 2131755360;
    public static int start_on_launcher_summary = 2131755361;
    public static int status_allow_root = 2131755362;
    public static int status_checking = 2131755364;
    public static int status_enabled = 2131755365;
    public static int status_granted = 2131755366;
    public static int status_not_enabled = 2131755367;
    public static int status_restart_aa = 2131755368;
    public static int status_working = 2131755369;
    public static int update_available = 2131755370;
    public static int update_banner_summary = 2131755371;
    public static int update_button = 2131755372;
    public static int update_checking = 2131755373;
    public static int update_downloading = 2131755374;
    public static int update_error = 2131755375;
    public static int update_failed = 2131755376;
    public static int update_latest = 2131755377;
    public static int update_title = 2131755378;
    public static int version_title = 2131755379;
    public static int video_resolution = 2131755380;
    public static int video_resolution_car = 2131755381;
    public static int welcome_checks = 2131755382;
    public static int welcome_continue = 2131755383;
    public static int welcome_text = 2131755384;
    public static int welcome_title = 2131755385;

    private string() {}
  }

  public static final class style {
    public static int Theme_AANext = 2131821201;

    private style() {}
  }

  public static final class xml {
    public static int update_paths = 2131951621;

    private xml() {}
  }
}
