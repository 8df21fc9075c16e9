package com.pelteria.cafe.dphwalletmobilesdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_subhead_1 = 0x7f080058;
        public static int bg_subhead_2 = 0x7f080059;

        private drawable() {}
    }
}
