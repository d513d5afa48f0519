package com.telmetix.smarthome;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034218;
        public static int splash_background = 2131034249;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165331;
        public static int launch_background = 2131165333;
        public static int telmetix_splash_logo = 2131165334;
        public static int widget_background = 2131165361;
        public static int widget_power_button = 2131165362;
    }

    public static final class id {
        private id() {}

        public static int widget_container = 2131231106;
        public static int widget_devices = 2131231107;
        public static int widget_location = 2131231108;
        public static int widget_online_status = 2131231109;
        public static int widget_power = 2131231110;
        public static int widget_status_dot = 2131231111;
        public static int widget_title = 2131231112;
    }

    public static final class layout {
        private layout() {}

        public static int smart_home_widget = 2131428562;
        public static int smart_home_widget_preview = 2131428563;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class raw {
        private raw() {}

        public static int alarm = 2131558400;
        public static int alert_chime = 2131558401;
        public static int notification = 2131558404;
        public static int warning_beep = 2131558407;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int firebase_database_url = 2131623997;
        public static int gcm_defaultSenderId = 2131623998;
        public static int google_api_key = 2131624001;
        public static int google_app_id = 2131624002;
        public static int google_crash_reporting_api_key = 2131624003;
        public static int google_storage_bucket = 2131624004;
        public static int project_id = 2131624007;
        public static int widget_description = 2131624014;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131689666;
        public static int NormalTheme = 2131689667;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
        public static int smart_home_widget_info = 2131820547;
    }
}
