package com.landador.querypriceproject;

public final class R {
    private R() {
    }

    public static final class array {
        public static int server_address_mode_entries = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100253;

        private color() {
        }
    }

    public static final class drawable {
        public static int barcode = 2131230808;
        public static int circle_background = 2131230823;
        public static int circle_shape = 2131230824;
        public static int ic_launcher_background = 2131230911;
        public static int ic_launcher_foreground = 2131230912;
        public static int ic_san = 2131230920;

        private drawable() {
        }
    }

    public static final class id {
        public static int array = 2131361876;
        public static int arraydown = 2131361877;
        public static int bt_back = 2131361896;
        public static int bt_killApp = 2131361897;
        public static int bt_refresh_auto_ip = 2131361898;
        public static int bt_save = 2131361899;
        public static int carousel_container = 2131361907;
        public static int down = 2131361969;
        public static int et_address = 2131361990;
        public static int et_discount_percentage = 2131361991;
        public static int et_discount_quantity_threshold = 2131361992;
        public static int et_newStyleColor = 2131361993;
        public static int et_port = 2131361994;
        public static int et_psw = 2131361995;
        public static int et_shop_name = 2131361996;
        public static int et_unit = 2131361997;
        public static int iv_image = 2131362100;
        public static int iv_pic = 2131362101;
        public static int iv_scan = 2131362102;
        public static int layout_auto_ip_hint_row = 2131362107;
        public static int layout_refresh_auto_ip_row = 2131362108;
        public static int ll_act = 2131362117;
        public static int ll_content = 2131362118;
        public static int ll_have_price = 2131362119;
        public static int ll_new_price = 2131362120;
        public static int ll_not_have_price = 2131362121;
        public static int ll_setting = 2131362122;
        public static int ll_setting2 = 2131362123;
        public static int newStyle = 2131362195;
        public static int player_view = 2131362224;
        public static int pricedisplay = 2131362228;
        public static int speak = 2131362284;
        public static int spinner_server_mode = 2131362287;
        public static int styleone = 2131362307;
        public static int styleone_down = 2131362308;
        public static int styleone_up = 2131362309;
        public static int styletwo = 2131362310;
        public static int styletwo_circle = 2131362311;
        public static int switch_discount_enabled = 2131362316;
        public static int tv_address_label = 2131362368;
        public static int tv_auto_ip_hint = 2131362369;
        public static int tv_carousel_config_url = 2131362370;
        public static int tv_code = 2131362371;
        public static int tv_discount = 2131362372;
        public static int tv_discount_price = 2131362373;
        public static int tv_incluido = 2131362374;
        public static int tv_name = 2131362375;
        public static int tv_price = 2131362376;
        public static int tv_setting = 2131362377;
        public static int tv_shop_name = 2131362378;
        public static int tv_sn = 2131362379;
        public static int tv_tip = 2131362380;
        public static int up = 2131362384;
        public static int web = 2131362396;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_setting = 2131558429;
        public static int fragment_carousel = 2131558459;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int ic_logo = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int arraydown = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820599;
        public static int auto_ip_discovery_hint = 2131820601;
        public static int auto_ip_refresh_failed = 2131820602;
        public static int auto_ip_refresh_searching = 2131820603;
        public static int auto_ip_refresh_success = 2131820604;
        public static int refresh_auto_ip = 2131820762;
        public static int server_address_label_lan_ip = 2131820764;
        public static int server_address_label_server = 2131820765;
        public static int server_mode_label = 2131820766;
        public static int validation_auto_discovery_empty = 2131820769;
        public static int validation_domain_host_empty = 2131820770;
        public static int validation_domain_port_empty = 2131820771;
        public static int validation_lan_ip_empty = 2131820772;
        public static int validation_lan_port_empty = 2131820773;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_QueryPriceProject = 2131886195;
        public static int Theme_QueryPriceProject = 2131886692;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
