package com.dorrobex.moduleBleSoApi;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060006;
    }
    public static final class layout {
        public static final int check_permission=0x7f030012;
    }
    public static final class id {
        public static final int btn=0x7f0b00c1;
        public static final int text=0x7f0b0002;
    }
}
