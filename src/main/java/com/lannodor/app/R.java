package com.lannodor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7F08007E;

        public static int support101_theme = 0x7F08008C;
    }
}
