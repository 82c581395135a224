package com.quareto.harmonettamap;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int harmonetta_icon = 0x7f040015;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_HarmonettaMap = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int song_share_paths = 0x7f0d0001;

        private xml() {}
    }
}
