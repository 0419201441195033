package com.amazonaws.ivs.broadcast;

public final class R {
    private R() { }

    public static final class raw {
        private raw() { }

        public static int es2_base = 2131820544;
        public static int es2_bgra_bgra = 2131820545;
        public static int es2_bgra_nv12 = 2131820546;
        public static int es2_imc4_bgra = 2131820547;
        public static int es2_nv12_bgra = 2131820548;
        public static int es2_nv12_nv12 = 2131820549;
        public static int es2_rgba_bgra = 2131820550;
        public static int es2_y420p_bgra = 2131820551;
        public static int es2_y420p_nv12 = 2131820552;
        public static int es3_base = 2131820553;
        public static int es3_bgra_bgra = 2131820554;
        public static int es3_bgra_nv12 = 2131820555;
        public static int es3_imc4_bgra = 2131820556;
        public static int es3_nv12_bgra = 2131820557;
        public static int es3_nv12_nv12 = 2131820558;
        public static int es3_rgba_bgra = 2131820559;
        public static int es3_y420p_bgra = 2131820560;
        public static int es3_y420p_nv12 = 2131820561;
        public static int keep = 2131820564;
        public static int ivs_default_trusted_ssl_root_list = 2131820563;
    }

    public static final class drawable {
        private drawable() { }

        public static int ivs_broadcast_capture_notification_small = 2131230866;
    }
}
