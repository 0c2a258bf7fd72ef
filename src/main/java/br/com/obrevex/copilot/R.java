package br.com.obrevex.copilot;

public final class R {
    private R() {}

    public static final class color {
        public static int obrevex_amber = 2131099725;
        public static int obrevex_background = 2131099726;
        public static int obrevex_border = 2131099727;
        public static int obrevex_green = 2131099728;
        public static int obrevex_icon_background = 2131099729;
        public static int obrevex_launch_background = 2131099730;
        public static int obrevex_launch_brand = 2131099731;
        public static int obrevex_muted = 2131099732;
        public static int obrevex_orange = 2131099733;
        public static int obrevex_orange_highlight = 2131099734;
        public static int obrevex_purple = 2131099735;
        public static int obrevex_red = 2131099736;
        public static int obrevex_surface = 2131099737;
        public static int obrevex_text = 2131099738;

        private color() {}
    }

    public static final class drawable {
        public static int ic_obrevex_camera = 2131230839;
        public static int ic_obrevex_cart = 2131230840;
        public static int ic_obrevex_check = 2131230841;
        public static int ic_obrevex_close = 2131230842;
        public static int ic_obrevex_notification = 2131230843;
        public static int ic_obrevex_warning = 2131230844;
        public static int ic_phosphor_camera = 2131230845;
        public static int ic_phosphor_caret_right = 2131230846;
        public static int ic_phosphor_clock = 2131230847;
        public static int ic_phosphor_house = 2131230848;
        public static int ic_phosphor_navigation_arrow = 2131230849;
        public static int ic_phosphor_plus = 2131230850;
        public static int ic_phosphor_road = 2131230851;
        public static int ic_phosphor_robot = 2131230852;
        public static int ic_phosphor_steering_wheel = 2131230853;
        public static int ic_phosphor_trend_down = 2131230854;
        public static int ic_phosphor_trend_up = 2131230855;
        public static int ic_phosphor_wallet = 2131230856;
        public static int ic_phosphor_x = 2131230857;
        public static int obrevex_app_icon_v5 = 2131230858;
        public static int obrevex_app_icon_v6 = 2131230859;
        public static int obrevex_app_icon_v8 = 2131230860;
        public static int obrevex_bubble_v8 = 2131230861;
        public static int obrevex_connection_brand = 2131230862;
        public static int obrevex_connection_brand_dark_v5 = 2131230863;
        public static int obrevex_connection_brand_light_v5 = 2131230864;
        public static int obrevex_logo_v8_claro = 2131230865;
        public static int obrevex_logo_v8_escuro = 2131230866;
        public static int obrevex_mark_v6 = 2131230867;
        public static int obrevex_mark_v6_mono = 2131230868;
        public static int obrevex_mark_v8 = 2131230869;
        public static int obrevex_mark_v8_mono = 2131230870;
        public static int obrevex_monogram_foreground = 2131230871;
        public static int obrevex_splash = 2131230872;
        public static int obrevex_splash_dark = 2131230873;
        public static int obrevex_steering_foreground_v5 = 2131230874;

        private drawable() {}
    }

    public static final class font {
        public static int manrope = 2131296256;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int overfly_accessibility_description = 2131755076;
        public static int overfly_service_label = 2131755077;

        private string() {}
    }

    public static final class style {
        public static int Theme_ObreVexCopilot = 2131820811;
        public static int Theme_ObreVexCopilot_AlertDialog_Dark = 2131820812;
        public static int Theme_ObreVexCopilot_AlertDialog_Light = 2131820813;
        public static int Theme_ObreVexCopilot_Dark = 2131820814;
        public static int Theme_ObreVexCopilot_Permission = 2131820815;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951617;
        public static int overfly_accessibility_service = 2131951618;

        private xml() {}
    }
}
