package com.talvivia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060032;
        public static int iconBackground = 0x7f06007a;
        public static int splashscreen_background = 0x7f0603c5;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_icon = 0x7f080077;
        public static int assets_logofull = 0x7f080078;
        public static int assets_logomark = 0x7f080079;
        public static int ic_launcher_background = 0x7f080102;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080199;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019a;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019b;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019c;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019d;
        public static int rn_edit_text_material = 0x7f0801af;
        public static int splashscreen_logo = 0x7f0801b1;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b0049;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
    }

    public static final class raw {
        private raw() {}

        public static int assets_beep = 0x7f120000;
        public static int keep = 0x7f120004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f13001e;
        public static int expo_splash_screen_resize_mode = 0x7f1300c1;
        public static int gcm_defaultSenderId = 0x7f1300d2;
        public static int google_api_key = 0x7f1300d6;
        public static int google_app_id = 0x7f1300d7;
        public static int google_crash_reporting_api_key = 0x7f1300d8;
        public static int google_storage_bucket = 0x7f1300d9;
        public static int project_id = 0x7f130167;
        public static int react_native_dev_server_ip = 0x7f13016b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f14000d;
        public static int Theme_App_SplashScreen = 0x7f14028c;
    }
}
