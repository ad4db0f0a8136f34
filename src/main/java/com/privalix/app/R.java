package com.privalix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099836;
        public static int splash_background = 2131100579;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_app_logo = 2131231108;
        public static int ic_launcher_background = 2131231119;
        public static int ic_launcher_foreground = 2131231120;
        public static int ic_splash_logo = 2131231137;
        public static int splash = 2131231495;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820598;
        public static int package_name = 2131820942;
        public static int title_activity_main = 2131820966;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886092;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
