package com.pelteria.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cama = 0x7f060031;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 0x7f0800b0;
        public static int launchlogo1 = 0x7f0800b1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10004e;
        public static int default_web_client_id = 0x7f100087;
        public static int facebook_app_id = 0x7f100088;
        public static int fb_login_protocol_scheme = 0x7f10008c;
        public static int firebase_database_url = 0x7f100095;
        public static int gcm_defaultSenderId = 0x7f100096;
        public static int google_api_key = 0x7f10009a;
        public static int google_app_id = 0x7f10009b;
        public static int google_crash_reporting_api_key = 0x7f10009c;
        public static int google_storage_bucket = 0x7f10009d;
        public static int project_id = 0x7f10009e;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1100b1;
        public static int NormalTheme = 0x7f1100b2;
    }
}
