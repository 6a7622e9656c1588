package com.quanevio.earthheal.stickers;

/** Resource identifiers used by the sticker pack module. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int share_paths = 0x7f0c0000;
    }
}
