package com.quatetix.pos;

// Resource ids referenced by the code.
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int nukepos_launcher = 0x7f020001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() {}
    }

    public static final class color {
        public static int ground = 0x7f010002;
        public static int brand = 0x7f010000;
        public static int brand_dark = 0x7f010001;
        public static int icon_background = 0x7f010003;
        public static int icon_ink = 0x7f010005;
        public static int icon_dot = 0x7f010004;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int AuroraTheme = 0x7f050000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;
        private xml() {}
    }
}
