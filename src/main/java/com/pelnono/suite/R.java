package com.pelnono.suite;

public final class R {
    private R() {}

    public static final class drawable {
        public static int suite_pc_color = 2130968627;
        public static int suite_minipc_color = 2130968626;

        private drawable() {}
    }

    public static final class xml {
        public static int suite_updates = 2131492866;

        private xml() {}
    }
}
