package com.sms.gateway;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int danger = 2131034161;
        public static int ic_launcher_background = 2131034210;
        public static int primary = 2131034864;
        public static int primary_dark = 2131034865;
        public static int success = 2131034880;
        public static int text_primary = 2131034887;
        public static int text_secondary = 2131034888;

        private color() {}
    }

    public static final class drawable {
        public static int ic_copy = 2131165327;
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {}
    }

    public static final class id {
        public static int btnCopyApiKey = 2131230818;
        public static int btnCopyIp = 2131230819;
        public static int btnToggleServer = 2131230820;
        public static int etSchoolUrl = 2131230902;
        public static int tvApiKey = 2131231199;
        public static int tvIpAddress = 2131231200;
        public static int tvPort = 2131231201;
        public static int tvStatus = 2131231202;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_SMSGateway = 2131755633;

        private style() {}
    }
}
