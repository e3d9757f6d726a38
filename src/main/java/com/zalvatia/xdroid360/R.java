package com.zalvatia.xdroid360;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_delete = 2131230869;
        public static int ic_launcher_background = 2131230875;
        public static int ic_launcher_logo = 2131230876;
        public static int ic_more = 2131230882;
        public static int dao_logo = 2131230851;
        public static int ic_menu = 2131230881;
        public static int ic_settings = 2131230890;
        public static int ic_add = 2131230858;
        public static int ic_play = 2131230887;
        public static int banner_placeholder = 2131230842;
        public static int banner_584111e8 = 2131230841;
        public static int dao_logo_small = 2131230852;
        public static int ic_bug = 2131230860;
        public static int ic_expand = 2131230870;
        public static int ic_gamepad = 2131230871;
        public static int ic_help = 2131230872;
        public static int ic_info = 2131230873;
        public static int ic_memory = 2131230880;
        public static int ic_save = 2131230888;
    }

    public static final class color {
        private color() {}

        public static int dao_ink = 2131099695;
        public static int dao_ink_soft = 2131099696;
        public static int dao_red = 2131099697;
        public static int dao_red_dark = 2131099698;
        public static int dao_red_light = 2131099699;
        public static int dao_surface = 2131099700;
        public static int dao_white = 2131099701;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132017152;
    }

    public static final class id {
        private id() {}

        public static int advanced = 2131296327;
        public static int env = 2131296429;
        public static int nav = 2131296568;
        public static int frame_rate_label = 2131296450;
        public static int title = 2131296738;
        public static int toolbar = 2131296742;
        public static int copy = 2131296376;
        public static int action_add = 2131296304;
        public static int sysmem = 2131296706;
        public static int secondary = 2131296668;
        public static int preset = 2131296625;
        public static int log = 2131296505;
        public static int lod_low = 2131296503;
        public static int hud_full = 2131296469;
        public static int nav_driver = 2131296572;
        public static int more = 2131296540;
        public static int step = 2131296701;
        public static int lod_full = 2131296502;
        public static int hud_fps = 2131296468;
        public static int details = 2131296394;
        public static int instances = 2131296482;
        public static int instance_update = 2131296481;
        public static int nav_saves_export = 2131296575;
        public static int driver = 2131296410;
        public static int frame_rate = 2131296449;
        public static int address = 2131296326;
        public static int renderer = 2131296635;
        public static int language_card = 2131296491;
        public static int vibrate = 2131296762;
        public static int progress = 2131296629;
        public static int lod = 2131296501;
        public static int empty_add = 2131296423;
        public static int nav_bug = 2131296571;
        public static int renderer_native = 2131296637;
        public static int renderer_xenia = 2131296638;
        public static int preset_label = 2131296626;
        public static int play = 2131296622;
        public static int hud_off = 2131296470;
        public static int advanced_header = 2131296329;
        public static int group_game = 2131296458;
        public static int message = 2131296531;
        public static int primary = 2131296628;
        public static int email = 2131296420;
        public static int hud = 2131296467;
        public static int driver_pick = 2131296411;
        public static int advanced_chevron = 2131296328;
        public static int renderer_card = 2131296636;
        public static int save = 2131296647;
        public static int nav_add = 2131296570;
        public static int diagnostics = 2131296395;
        public static int nav_saves_import = 2131296576;
        public static int empty_help = 2131296424;
        public static int empty = 2131296422;
        public static int instance = 2131296479;
        public static int name_layout = 2131296567;
        public static int banner = 2131296343;
        public static int instance_delete = 2131296480;
        public static int language = 2131296490;
        public static int name = 2131296566;
        public static int settings = 2131296672;
        public static int lod_ultra_low = 2131296504;
        public static int group_help = 2131296459;
        public static int nav_about = 2131296569;
        public static int action_help = 2131296315;
        public static int drawer = 2131296409;
        public static int nav_how = 2131296573;
        public static int nav_pad = 2131296574;
        public static int nav_version = 2131296577;
    }

    public static final class layout {
        private layout() {}

        public static int item_instance = 2131492914;
        public static int activity_bug_report = 2131492892;
        public static int activity_instance = 2131492894;
        public static int activity_launcher = 2131492895;
        public static int nav_header = 2131492966;
        public static int activity_build = 2131492893;
    }

    public static final class array {
        private array() {}

        public static int languages = 2130903041;
        public static int sysmem = 2130903043;
        public static int drivers = 2130903040;
        public static int lod = 2130903042;
    }

    public static final class menu {
        private menu() {}

        public static int menu_launcher = 2131623937;
        public static int menu_instance = 2131623936;
        public static int menu_nav = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int preset_very_low = 2131820797;
        public static int setting_preset = 2131820823;
        public static int instance_no_log = 2131820665;
        public static int preset_default = 2131820794;
        public static int lod_full = 2131820679;
        public static int build_cancel = 2131820599;
        public static int build_delete = 2131820606;
        public static int instance_settings = 2131820667;
        public static int setting_lod = 2131820822;
        public static int instance_update_unavailable = 2131820671;
        public static int settings_advanced = 2131820827;
        public static int setting_renderer = 2131820824;
        public static int bug_report_pick_game = 2131820592;
        public static int check_no_d24s8 = 2131820647;
        public static int build_log = 2131820626;
        public static int instance_delete_confirm = 2131820660;
        public static int setting_language = 2131820821;
        public static int driver_installed = 2131820649;
        public static int build_done_button = 2131820610;
        public static int about_text = 2131820573;
        public static int bug_report_save_file = 2131820593;
        public static int build_channel = 2131820603;
        public static int bug_report_no_mail_app = 2131820591;
        public static int instance_export_log = 2131820663;
        public static int renderer_hint = 2131820798;
        public static int setting_driver_pick = 2131820814;
        public static int build_done = 2131820609;
        public static int bug_report_copy = 2131820585;
        public static int instance_more = 2131820664;
        public static int saves_installed = 2131820805;
        public static int build_preparing = 2131820629;
        public static int setting_driver_hint = 2131820813;
        public static int build_retry = 2131820631;
        public static int nav_install_saves = 2131820784;
        public static int build_unfinished = 2131820636;
        public static int setting_hud = 2131820816;
        public static int app_name = 2131820575;
        public static int about_licenses = 2131820571;
        public static int bug_report_email = 2131820586;
        public static int renderer_xenia = 2131820801;
        public static int build_close = 2131820604;
        public static int build_cannot = 2131820602;
        public static int build_error_abi_mismatch = 2131820611;
        public static int frame_rate_value = 2131820656;
        public static int settings_graphics = 2131820831;
        public static int bug_report_steps = 2131820596;
        public static int nav_pad_editor = 2131820785;
        public static int build_start = 2131820633;
        public static int launcher_empty_title = 2131820676;
        public static int build_error_not_enough_space = 2131820617;
        public static int about_licenses_text = 2131820572;
        public static int driver_not_found = 2131820650;
        public static int instance_delete_go = 2131820662;
        public static int settings_env_help = 2131820829;
        public static int bug_report_intro = 2131820588;
        public static int build_name_hint = 2131820627;
        public static int build_delete_confirm = 2131820607;
        public static int bug_report_game = 2131820587;
        public static int instance_play = 2131820666;
        public static int build_time = 2131820634;
        public static int setting_diagnostics_help = 2131820811;
        public static int setting_hud_hint = 2131820819;
        public static int build_error_source_unreadable = 2131820620;
        public static int setting_sysmem = 2131820825;
        public static int pad_done = 2131820786;
        public static int setting_hud_fps = 2131820817;
        public static int instance_update_text = 2131820670;
        public static int lod_ultra_low = 2131820681;
        public static int build_error_profile_mismatch = 2131820618;
        public static int build_error_tool_failed = 2131820621;
        public static int build_error_unsupported_game_version = 2131820623;
        public static int pad_reset = 2131820787;
        public static int setting_driver = 2131820812;
        public static int nav_about = 2131820782;
        public static int settings_env_hint = 2131820830;
        public static int build_busy = 2131820598;
        public static int saves_export = 2131820802;
        public static int bug_report_copied = 2131820584;
        public static int build_details = 2131820608;
        public static int renderer_native = 2131820799;
        public static int lod_low = 2131820680;
        public static int build_running = 2131820632;
        public static int instance_update = 2131820668;
        public static int saves_exported = 2131820803;
        public static int preset_medium = 2131820796;
        public static int build_reading = 2131820630;
        public static int build_continue = 2131820605;
        public static int setting_diagnostics = 2131820810;
        public static int launcher_empty = 2131820675;
        public static int bug_report_title = 2131820597;
        public static int preset_balanced = 2131820793;
        public static int instance_update_go = 2131820669;
        public static int setting_hud_full = 2131820818;
        public static int saves_import = 2131820804;
        public static int instance_delete = 2131820659;
        public static int build_cancel_confirm = 2131820600;
        public static int build_interrupted = 2131820624;
        public static int instance_delete_dev_confirm = 2131820661;
        public static int build_no_toolchain = 2131820628;
        public static int bug_report_send_email = 2131820595;
        public static int bug_report_saved = 2131820594;
        public static int build_error_source_not_seekable = 2131820619;
        public static int launcher_how_text = 2131820678;
        public static int language_auto = 2131820673;
        public static int setting_frame_rate = 2131820815;
        public static int build_error_extract_failed = 2131820614;
        public static int bug_report_no_email_title = 2131820590;
        public static int build_error_unknown_title = 2131820622;
        public static int build_error_compile_failed = 2131820613;
        public static int build_error_link_failed = 2131820615;
        public static int settings_env = 2131820828;
        public static int build_cancelled = 2131820601;
        public static int setting_hud_off = 2131820820;
        public static int build_error_missing_content = 2131820616;
        public static int bug_report_no_email_text = 2131820589;
        public static int preset_low = 2131820795;
        public static int setting_vibrate = 2131820826;
        public static int bug_report_build_failed = 2131820583;
        public static int build_error_cancelled = 2131820612;
        public static int renderer_new = 2131820800;
        public static int launcher_add = 2131820674;
        public static int nav_install_driver = 2131820783;
        public static int build_keep_going = 2131820625;
        public static int build_title = 2131820635;
        public static int launcher_how = 2131820677;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
        public static int DaoCard = 2131886371;
        public static int DaoCardContent = 2131886372;
        public static int DaoCardTitle = 2131886373;
        public static int LauncherTheme = 2131886374;
    }
}
