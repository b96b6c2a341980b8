package com.example.SpeedDialog;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bottom_menu_enter = 2130771980;
        public static int bottom_menu_exit = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int bottom_line = 2131099682;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int edit_line = 2131099741;
        public static int gray = 2131099754;
        public static int white = 2131100253;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;
        public static int dp_0 = 2131165332;
        public static int dp_05 = 2131165333;
        public static int dp_1 = 2131165334;
        public static int dp_10 = 2131165335;
        public static int dp_100 = 2131165336;
        public static int dp_101 = 2131165337;
        public static int dp_102 = 2131165338;
        public static int dp_104 = 2131165339;
        public static int dp_105 = 2131165340;
        public static int dp_106 = 2131165341;
        public static int dp_11 = 2131165342;
        public static int dp_110 = 2131165343;
        public static int dp_112 = 2131165344;
        public static int dp_113 = 2131165345;
        public static int dp_114 = 2131165346;
        public static int dp_115 = 2131165347;
        public static int dp_12 = 2131165348;
        public static int dp_120 = 2131165349;
        public static int dp_122 = 2131165350;
        public static int dp_124 = 2131165351;
        public static int dp_129 = 2131165352;
        public static int dp_13 = 2131165353;
        public static int dp_130 = 2131165354;
        public static int dp_135 = 2131165355;
        public static int dp_14 = 2131165356;
        public static int dp_141 = 2131165357;
        public static int dp_15 = 2131165358;
        public static int dp_150 = 2131165359;
        public static int dp_152 = 2131165360;
        public static int dp_157 = 2131165361;
        public static int dp_16 = 2131165362;
        public static int dp_168 = 2131165363;
        public static int dp_17 = 2131165364;
        public static int dp_170 = 2131165365;
        public static int dp_18 = 2131165366;
        public static int dp_180 = 2131165367;
        public static int dp_184 = 2131165368;
        public static int dp_188 = 2131165369;
        public static int dp_19 = 2131165370;
        public static int dp_190 = 2131165371;
        public static int dp_194 = 2131165372;
        public static int dp_2 = 2131165373;
        public static int dp_20 = 2131165374;
        public static int dp_200 = 2131165375;
        public static int dp_21 = 2131165376;
        public static int dp_210 = 2131165377;
        public static int dp_214 = 2131165378;
        public static int dp_22 = 2131165379;
        public static int dp_228 = 2131165380;
        public static int dp_23 = 2131165381;
        public static int dp_230 = 2131165382;
        public static int dp_24 = 2131165383;
        public static int dp_240 = 2131165384;
        public static int dp_25 = 2131165385;
        public static int dp_250 = 2131165386;
        public static int dp_26 = 2131165387;
        public static int dp_260 = 2131165388;
        public static int dp_27 = 2131165389;
        public static int dp_270 = 2131165390;
        public static int dp_28 = 2131165391;
        public static int dp_280 = 2131165392;
        public static int dp_285 = 2131165393;
        public static int dp_29 = 2131165394;
        public static int dp_290 = 2131165395;
        public static int dp_3 = 2131165396;
        public static int dp_30 = 2131165397;
        public static int dp_300 = 2131165398;
        public static int dp_31 = 2131165399;
        public static int dp_32 = 2131165400;
        public static int dp_320 = 2131165401;
        public static int dp_33 = 2131165402;
        public static int dp_34 = 2131165403;
        public static int dp_340 = 2131165404;
        public static int dp_35 = 2131165405;
        public static int dp_36 = 2131165406;
        public static int dp_37 = 2131165407;
        public static int dp_38 = 2131165408;
        public static int dp_39 = 2131165409;
        public static int dp_4 = 2131165410;
        public static int dp_40 = 2131165411;
        public static int dp_400 = 2131165412;
        public static int dp_41 = 2131165413;
        public static int dp_42 = 2131165414;
        public static int dp_43 = 2131165415;
        public static int dp_44 = 2131165416;
        public static int dp_45 = 2131165417;
        public static int dp_46 = 2131165418;
        public static int dp_47 = 2131165419;
        public static int dp_48 = 2131165420;
        public static int dp_49 = 2131165421;
        public static int dp_5 = 2131165422;
        public static int dp_50 = 2131165423;
        public static int dp_51 = 2131165424;
        public static int dp_52 = 2131165425;
        public static int dp_53 = 2131165426;
        public static int dp_54 = 2131165427;
        public static int dp_55 = 2131165428;
        public static int dp_56 = 2131165429;
        public static int dp_57 = 2131165430;
        public static int dp_58 = 2131165431;
        public static int dp_59 = 2131165432;
        public static int dp_6 = 2131165433;
        public static int dp_60 = 2131165434;
        public static int dp_61 = 2131165435;
        public static int dp_62 = 2131165436;
        public static int dp_63 = 2131165437;
        public static int dp_64 = 2131165438;
        public static int dp_65 = 2131165439;
        public static int dp_66 = 2131165440;
        public static int dp_67 = 2131165441;
        public static int dp_68 = 2131165442;
        public static int dp_69 = 2131165443;
        public static int dp_7 = 2131165444;
        public static int dp_70 = 2131165445;
        public static int dp_72 = 2131165446;
        public static int dp_75 = 2131165447;
        public static int dp_78 = 2131165448;
        public static int dp_79 = 2131165449;
        public static int dp_8 = 2131165450;
        public static int dp_80 = 2131165451;
        public static int dp_84 = 2131165452;
        public static int dp_85 = 2131165453;
        public static int dp_88 = 2131165454;
        public static int dp_9 = 2131165455;
        public static int dp_90 = 2131165456;
        public static int dp_95 = 2131165457;
        public static int dp_98 = 2131165458;
        public static int sp_10 = 2131165910;
        public static int sp_12 = 2131165911;
        public static int sp_13 = 2131165912;
        public static int sp_14 = 2131165913;
        public static int sp_15 = 2131165914;
        public static int sp_16 = 2131165915;
        public static int sp_17 = 2131165916;
        public static int sp_18 = 2131165917;
        public static int sp_20 = 2131165918;
        public static int sp_21 = 2131165919;
        public static int sp_24 = 2131165920;
        public static int sp_28 = 2131165921;
        public static int sp_36 = 2131165922;
        public static int sp_48 = 2131165923;
        public static int sp_6 = 2131165924;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_button_normal = 2131230809;
        public static int bg_button_pressed = 2131230810;
        public static int bg_button_pressed_left = 2131230811;
        public static int bg_button_pressed_right = 2131230812;
        public static int bg_dialog = 2131230813;
        public static int bg_edit_text = 2131230814;
        public static int ic_launcher_background = 2131230911;
        public static int selector_button_pressed = 2131230962;
        public static int selector_button_pressed_left = 2131230963;
        public static int selector_button_pressed_rect = 2131230964;
        public static int selector_button_pressed_right = 2131230965;

        private drawable() {
        }
    }

    public static final class id {
        public static int BottomList = 2131361795;
        public static int bottomCancelLine = 2131361891;
        public static int cancelBtn = 2131361903;
        public static int cancelLine = 2131361904;
        public static int dialogCancelBtn = 2131361957;
        public static int dialogMessageTv = 2131361958;
        public static int dialogSureBtn = 2131361959;
        public static int dialogTitleTv = 2131361960;
        public static int inputEdit = 2131362093;
        public static int inputPanel = 2131362094;
        public static int menuTv = 2131362150;
        public static int normalPanel = 2131362200;
        public static int progressBar = 2131362229;
        public static int progressPanel = 2131362230;
        public static int progressTv = 2131362231;
        public static int recycler = 2131362237;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_bottom = 2131558447;
        public static int dialog_center = 2131558448;
        public static int item_bottom_recycler = 2131558460;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820599;
        public static int cancel_text = 2131820607;
        public static int normal_sure_text = 2131820755;
        public static int progress_text = 2131820761;
        public static int title = 2131820768;

        private string() {
        }
    }

    public static final class style {
        public static int MyDialog = 2131886409;
        public static int bottom_menu_animation = 2131887139;

        private style() {
        }
    }
}
