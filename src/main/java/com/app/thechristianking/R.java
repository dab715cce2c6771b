package com.app.thechristianking;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int equalizer_animator = 2130837507;
        public static int equalizer_animator_bar1 = 2130837508;
        public static int equalizer_animator_bar2 = 2130837509;
        public static int equalizer_animator_bar3 = 2130837510;

        private animator() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int brand_red = 2131099682;
        public static int colorAccent = 2131099697;
        public static int colorPrimary = 2131099698;
        public static int colorPrimaryDark = 2131099699;
        public static int error = 2131099742;
        public static int error_container = 2131099745;
        public static int gray_100 = 2131099756;
        public static int gray_300 = 2131099757;
        public static int gray_500 = 2131099758;
        public static int gray_700 = 2131099759;
        public static int gray_900 = 2131099760;
        public static int on_error = 2131100420;
        public static int on_error_container = 2131100421;
        public static int on_primary = 2131100422;
        public static int on_secondary = 2131100423;
        public static int on_surface = 2131100424;
        public static int on_surface_variant = 2131100425;
        public static int outline = 2131100426;
        public static int outline_variant = 2131100427;
        public static int primary_100 = 2131100428;
        public static int primary_200 = 2131100429;
        public static int primary_300 = 2131100430;
        public static int primary_400 = 2131100431;
        public static int primary_50 = 2131100432;
        public static int primary_500 = 2131100433;
        public static int primary_600 = 2131100434;
        public static int primary_700 = 2131100435;
        public static int primary_800 = 2131100436;
        public static int primary_900 = 2131100437;
        public static int purple_200 = 2131100446;
        public static int purple_500 = 2131100447;
        public static int purple_700 = 2131100448;
        public static int scrim = 2131100451;
        public static int secondary_100 = 2131100452;
        public static int secondary_200 = 2131100453;
        public static int secondary_300 = 2131100454;
        public static int secondary_400 = 2131100455;
        public static int secondary_50 = 2131100456;
        public static int secondary_500 = 2131100457;
        public static int secondary_600 = 2131100458;
        public static int secondary_700 = 2131100459;
        public static int secondary_800 = 2131100460;
        public static int secondary_900 = 2131100461;
        public static int surface = 2131100466;
        public static int surface_bright = 2131100467;
        public static int surface_container = 2131100468;
        public static int surface_container_high = 2131100469;
        public static int surface_container_highest = 2131100470;
        public static int surface_container_low = 2131100471;
        public static int surface_container_lowest = 2131100472;
        public static int surface_dim = 2131100473;
        public static int teal_200 = 2131100480;
        public static int teal_700 = 2131100481;
        public static int transparent_button_bg = 2131100484;
        public static int white = 2131100485;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;

        public static int status_bar_padding = 2131166018;
        public static int nav_header_vertical_spacing = 2131166002;
        public static int nav_header_height = 2131166001;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int circular_shape = 2131230850;
        public static int faded_background = 2131230935;
        public static int ic_android_black_24dp = 2131230936;
        public static int ic_background = 2131230938;
        public static int ic_email = 2131230947;
        public static int ic_equalizer = 2131230948;
        public static int ic_equalizer_animated = 2131230949;
        public static int ic_facebook = 2131230950;
        public static int ic_facebook1 = 2131230951;
        public static int ic_gallery = 2131230952;
        public static int ic_home = 2131230953;
        public static int ic_instagram = 2131230954;
        public static int ic_instagram1 = 2131230955;
        public static int ic_launcher = 2131230957;
        public static int ic_launcher_background = 2131230958;
        public static int ic_launcher_foreground = 2131230959;
        public static int ic_menu = 2131230963;
        public static int ic_play = 2131230968;
        public static int ic_privacy_policy = 2131230969;
        public static int ic_privacy_policy123 = 2131230970;
        public static int ic_rate = 2131230971;
        public static int ic_share = 2131230973;
        public static int ic_slideshow = 2131230974;
        public static int ic_sms = 2131230975;
        public static int ic_stop = 2131230976;
        public static int ic_twitter = 2131230977;
        public static int ic_volume_high = 2131230978;
        public static int ic_volume_low = 2131230979;
        public static int ic_website = 2131230980;
        public static int ic_website1 = 2131230981;
        public static int ic_welcome_message = 2131230982;
        public static int radio_image = 2131231056;
        public static int rounded_button = 2131231057;
        public static int side_nav_bar = 2131231058;

        private drawable() {
        }
    }

    public static final class id {
        public static int background_image = 2131361882;
        public static int dialog_sms_message = 2131361948;
        public static int dialog_sms_number = 2131361949;
        public static int drawer_icon = 2131361965;
        public static int drawer_layout = 2131361966;
        public static int logo_or_album = 2131362099;
        public static int metadata = 2131362129;
        public static int station_name = 2131362302;
        public static int toolbar = 2131362346;
        public static int play_stop_button = 2131362225;
        public static int root_view = 2131362241;
        public static int rotation_toggle_button = 2131362242;
        public static int volume_low_icon = 2131362379;
        public static int volume_high_icon = 2131362378;
        public static int volume_seekbar = 2131362380;
        public static int nav_view = 2131362172;
        public static int nav_contact_us = 2131362163;
        public static int nav_twitter = 2131362171;
        public static int nav_instagram = 2131362167;
        public static int nav_facebook = 2131362164;
        public static int nav_rate = 2131362169;
        public static int nav_share = 2131362170;
        public static int nav_privacy_policy = 2131362168;
        public static int nav_website = 2131362173;
        public static int nav_header_logo = 2131362165;
        public static int nav_header_station_name = 2131362166;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int dialog_send_sms = 2131558445;
        public static int nav_header_main = 2131558510;

        private layout() {
        }
    }

    public static final class menu {
        public static int drawer_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class string {
        public static int nav_header_title = 2131886297;
        public static int nav_header_subtitle = 2131886296;
        public static int menu_gallery = 2131886230;
        public static int menu_slideshow = 2131886232;
        public static int now_playing = 2131886300;
        public static int instagram = 2131886190;
        public static int app_name = 2131886108;
        public static int nav_drawer = 2131886295;
        public static int menu_home = 2131886231;
        public static int call_us = 2131886123;
        public static int contact_us = 2131886128;
        public static int facebook = 2131886187;
        public static int navigation_drawer_close = 2131886298;
        public static int navigation_drawer_open = 2131886299;
        public static int play = 2131886306;
        public static int privacy_policy = 2131886307;
        public static int rate = 2131886308;
        public static int rotation_off = 2131886309;
        public static int rotation_on = 2131886310;
        public static int share = 2131886315;
        public static int start_rotation = 2131886318;
        public static int station_name = 2131886319;
        public static int stop = 2131886321;
        public static int stop_rotation = 2131886322;
        public static int twitter = 2131886323;
        public static int volume_control = 2131886324;
        public static int volume_high = 2131886325;
        public static int volume_low = 2131886326;
        public static int website = 2131886327;
        public static int welcome_message = 2131886328;
        public static int x_twitter = 2131886329;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_PopupOverlay = 2131951628;
        public static int CircularImage = 2131951908;
        public static int ShapeAppearanceOverlay_CircularImage = 2131952035;
        public static int ThemeOverlay_AppTheme = 2131952296;
        public static int Theme_TransparentKotlinVariant = 2131952286;
        public static int Theme_TransparentKotlin = 2131952285;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;

        private xml() {
        }
    }
}
