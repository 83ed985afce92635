package kr.co.sysavan.sspush;

public final class R {

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f070000;

        public static final int sspatcher_ssudid_use_external_force = 0x7f070001;

        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f070002;
    }

    public static final class string {

        public static final int sspatcher_check_update = 0x7f040038;

        public static final int sspatcher_dlg_cancel = 0x7f040039;

        public static final int sspatcher_dlg_confirm = 0x7f04003a;

        public static final int sspatcher_dlg_exit = 0x7f04003b;

        public static final int sspatcher_dlg_retry = 0x7f04003c;

        public static final int sspatcher_dlg_update = 0x7f04003d;

        public static final int sspatcher_fatal_dlg_title = 0x7f04003e;

        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f04003f;

        public static final int sspatcher_network_airplane = 0x7f040040;

        public static final int sspatcher_network_file_invalid = 0x7f040041;

        public static final int sspatcher_network_file_not_downloaded = 0x7f040042;

        public static final int sspatcher_network_not_available = 0x7f040043;

        public static final int sspatcher_network_timeout = 0x7f040044;

        public static final int sspatcher_notice_dlg_title = 0x7f040045;

        public static final int sspatcher_patcher_updating_now = 0x7f040046;
    }
}
