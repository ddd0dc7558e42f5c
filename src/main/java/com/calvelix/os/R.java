package com.calvelix.os;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int opal_black = 0x7f020006;
        public static int opal_blue = 0x7f020007;
        public static int opal_cyan = 0x7f020008;
        public static int opal_muted = 0x7f020009;
        public static int opal_purple = 0x7f02000a;
        public static int opal_surface = 0x7f02000b;
        public static int opal_white = 0x7f02000c;
    }

    public static final class string {
        private string() {}

        public static int accessibility_description = 0x7f080000;
        public static int app_name = 0x7f080002;
        public static int openrouter_api_key = 0x7f08004c;
    }

    public static final class style {
        private style() {}

        public static int Theme_OpalOS = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_config = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;
    }
}
