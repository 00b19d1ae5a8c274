package com.pelnono.games;

public final class R {
    private R() {}

    public static final class drawable {
        public static int chess_bb = 2130968579;
        public static int chess_bk = 2130968580;
        public static int chess_bn = 2130968581;
        public static int chess_bp = 2130968582;
        public static int chess_bq = 2130968583;
        public static int chess_br = 2130968584;
        public static int chess_wb = 2130968585;
        public static int chess_wk = 2130968586;
        public static int chess_wn = 2130968587;
        public static int chess_wp = 2130968588;
        public static int chess_wq = 2130968589;
        public static int chess_wr = 2130968590;
        public static int ic_bg = 2130968591;
        public static int ic_claude = 2130968598;
        public static int ic_cursor = 2130968599;
        public static int ic_deepseek = 2130968600;
        public static int ic_fg = 2130968601;
        public static int ic_games_bg = 2130968602;
        public static int ic_games_fg = 2130968603;
        public static int ic_games_logo = 2130968604;
        public static int ic_gemini = 2130968605;
        public static int ic_gpt = 2130968606;
        public static int ic_grok = 2130968607;
        public static int ic_llama = 2130968608;
        public static int ic_logo_fg = 2130968609;
        public static int ic_robot = 2130968610;
        public static int splash_icon = 2130968624;
        public static int start_screen = 2130968625;

        private drawable() {}
    }

    public static final class color {
        public static int start_background = 2130837510;

        private color() {}
    }

    public static final class style {
        public static int EmberStart = 2131361795;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;
        public static int share_paths = 2131492865;

        private xml() {}
    }
}
