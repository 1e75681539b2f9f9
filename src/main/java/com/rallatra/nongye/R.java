package com.rallatra.nongye;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
    public static final class color {
        private color() {}
        public static int boot_green = 0x7f050021;
    }
    public static final class drawable {
        private drawable() {}
        public static int boot_splash_blank = 0x7f07004f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
