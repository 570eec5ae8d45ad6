package site.obvaza.gxyapp;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int fade_in = 2131820572;
        public static int fade_out = 2131820573;
        public static int slide_up = 2130772014;

        private anim() {
        }
    }

    public static final class color {
        public static int accent_color = 2131034137;
        public static int background_color = 2131034142;
        public static int black = 2131034147;
        public static int dialog_background = 2131034198;
        public static int dialog_card_background = 2131034199;
        public static int error_message_color = 2131034206;
        public static int error_title_color = 2131034207;
        public static int menu_handle_color = 2131034781;
        public static int primary_color = 2131034839;
        public static int primary_dark = 2131034840;
        public static int progress_color = 2131034849;
        public static int splash_bg_color = 2131034856;
        public static int status_bar_color = 2131034857;
        public static int white = 2131034866;
        public static int white_20 = 2131034867;
        public static int white_40 = 2131034868;
        public static int white_60 = 2131034869;
        public static int white_80 = 2131034870;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_outline = 2131165314;
        public static int button_primary = 2131165315;
        public static int dialog_background = 2131165321;
        public static int dialog_menu_background = 2131165322;
        public static int favicon_large = 2131165323;
        public static int favicon_medium = 2131165324;
        public static int favicon_small = 2131165325;
        public static int ic_favicon = 2131165329;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_logo = 2131165333;
        public static int ic_logo_gxy = 2131165334;
        public static int ic_logo_simple = 2131165335;
        public static int ic_menu = 2131165339;
        public static int menu_handle = 2131165367;
        public static int menu_icon_bg_blue = 2131165368;
        public static int menu_icon_bg_green = 2131165369;
        public static int menu_icon_bg_orange = 2131165370;
        public static int menu_icon_bg_red = 2131165371;
        public static int progress_drawable = 2131165422;
        public static int splash_background = 2131165423;
        public static int version_info_background = 2131165427;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_name_text = 2131230800;
        public static int btn_changelog = 2131230819;
        public static int btn_later = 2131230820;
        public static int btn_update = 2131230821;
        public static int changelog_progress = 2131230835;
        public static int changelog_webview = 2131230836;
        public static int clear_cache_button = 2131230841;
        public static int current_version = 2131230861;
        public static int download_progress = 2131230885;
        public static int error_icon = 2131230907;
        public static int error_layout = 2131230908;
        public static int error_message = 2131230909;
        public static int error_title = 2131230910;
        public static int loading_container = 2131230971;
        public static int loading_text = 2131230972;
        public static int logo_container = 2131230973;
        public static int logo_image = 2131230974;
        public static int main = 2131230976;
        public static int menu_cancel = 2131231002;
        public static int menu_clear_cache = 2131231003;
        public static int menu_copy = 2131231004;
        public static int menu_refresh = 2131231005;
        public static int menu_share = 2131231006;
        public static int new_version = 2131231051;
        public static int progress_bar = 2131231095;
        public static int progress_text = 2131231098;
        public static int retry_button = 2131231103;
        public static int status_bar_spacer = 2131231167;
        public static int subtitle_text = 2131231172;
        public static int swipe_refresh = 2131231174;
        public static int webview = 2131231235;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_changelog = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int dialog_download = 2131427375;
        public static int dialog_menu = 2131427376;
        public static int dialog_update = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_favicon = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_logo = 2131689500;
        public static int app_name = 2131689501;
        public static int app_subtitle = 2131689502;
        public static int cache_cleared = 2131689510;
        public static int cannot_install = 2131689511;
        public static int cannot_open_link = 2131689512;
        public static int company_name = 2131689517;
        public static int download_failed = 2131689518;
        public static int error_loading = 2131689521;
        public static int error_no_network_message = 2131689522;
        public static int error_no_network_title = 2131689523;
        public static int error_not_found_message = 2131689524;
        public static int error_not_found_title = 2131689525;
        public static int error_server_message = 2131689526;
        public static int error_server_title = 2131689527;
        public static int error_ssl_message = 2131689528;
        public static int error_ssl_title = 2131689529;
        public static int error_timeout_message = 2131689530;
        public static int error_timeout_title = 2131689531;
        public static int error_unknown_message = 2131689532;
        public static int error_unknown_title = 2131689533;
        public static int link_copied = 2131689540;
        public static int loading_text = 2131689541;
        public static int loading_website = 2131689542;
        public static int network_restored = 2131689643;
        public static int page_recovered = 2131689644;
        public static int powered_by = 2131689650;
        public static int press_again_to_exit = 2131689651;
        public static int retry = 2131689652;
        public static int website_url = 2131689660;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_GXYAPP = 2131755097;
        public static int SplashTheme = 2131755412;
        public static int Theme_GXYAPP = 2131755561;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
