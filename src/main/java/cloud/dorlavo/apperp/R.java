package cloud.dorlavo.apperp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050043;
        public static int splash_background = 0x7f050060;
        public static int system_bar_background = 0x7f050067;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash = 0x7f07008d;
        public static int splash_icon = 0x7f07008e;
        public static int splash_logo = 0x7f07008f;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notify_alert = 0x7f0d0000;
        public static int notify_chime = 0x7f0d0001;
        public static int notify_ding = 0x7f0d0002;
        public static int notify_pop = 0x7f0d0003;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e003c;
        public static int title_activity_main = 0x7f0e0040;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110003;

        private xml() {
        }
    }
}
