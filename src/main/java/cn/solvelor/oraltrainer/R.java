package cn.solvelor.oraltrainer;

public final class R {
    private R() {}

    public static final class color {
        public static int app_background = 0x7f030002;
        public static int app_link = 0x7f030003;
        public static int app_surface = 0x7f030004;
        public static int app_text_muted = 0x7f030005;
        public static int app_text_primary = 0x7f030006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_ai_explain = 0x7f050051;
        public static int ic_launcher_bg = 0x7f050058;
        public static int ic_notification_play = 0x7f050059;
        public static int ic_password_eye = 0x7f05005a;
        public static int ic_password_eye_off = 0x7f05005b;
        public static int ic_screen_rotation = 0x7f05005c;
        public static int ic_tab_courses = 0x7f05005d;
        public static int ic_tab_favorite = 0x7f05005e;
        public static int ic_tab_profile = 0x7f05005f;
        public static int ic_tab_reading = 0x7f050060;
        public static int ic_tab_results = 0x7f050061;
        public static int ic_tab_share = 0x7f050062;
        public static int ic_tab_test = 0x7f050063;
        public static int ic_tab_training = 0x7f050064;
        public static int ic_tab_vocabulary = 0x7f050065;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int training_playback_channel_name = 0x7f0c003e;
        public static int training_playback_notification_text = 0x7f0c003f;
        public static int training_playback_notification_title = 0x7f0c0040;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int AppThemeDark = 0x7f0d0001;
        public static int AppThemeLight = 0x7f0d0002;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;

        private xml() {}
    }
}
