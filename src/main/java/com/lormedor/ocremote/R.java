package com.lormedor.ocremote;

/**
 * Resource ids.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int launcher_bg = 2130837519;
        public static int window_bg = 2130837524;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968603;
        public static int ic_stat = 2130968604;
        public static int remote_ic_arrow_back_24 = 2130968608;
        public static int remote_ic_home_24 = 2130968609;
        public static int remote_ic_mic_24 = 2130968610;
        public static int widget_bg = 2130968618;
        public static int widget_btn = 2130968619;

        private drawable() {}
    }

    public static final class id {
        public static int widget_ask = 2131034209;
        public static int widget_lock = 2131034210;
        public static int widget_screen = 2131034211;

        private id() {}
    }

    public static final class layout {
        public static int widget_pc = 2131165193;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int load_older = 2131361856;
        public static int phone_access_desc = 2131361886;
        public static int phone_access_summary = 2131361887;
        public static int remote_open_folder = 2131361904;
        public static int remote_paused = 2131361905;
        public static int remote_quality = 2131361906;
        public static int remote_shortcuts = 2131361907;
        public static int remote_typing = 2131361908;
        public static int scroll_to_top = 2131361912;

        private string() {}
    }

    public static final class style {
        public static int Theme_OCRemote = 2131427338;

        private style() {}
    }

    public static final class xml {
        public static int pc_widget_info = 2131558400;
        public static int phone_access = 2131558401;
        public static int update_paths = 2131558402;

        private xml() {}
    }
}
