package kr.co.sysavan.sspatcher;

public final class R {
    public static final class string {
        public static final int sspatcher_check_update=2130968632;
        public static final int sspatcher_dlg_cancel=2130968633;
        public static final int sspatcher_dlg_confirm=2130968634;
        public static final int sspatcher_dlg_exit=2130968635;
        public static final int sspatcher_dlg_retry=2130968636;
        public static final int sspatcher_dlg_update=2130968637;
        public static final int sspatcher_fatal_dlg_title=2130968638;
        public static final int sspatcher_fatal_failed_to_connect_to_server=2130968639;
        public static final int sspatcher_network_airplane=2130968640;
        public static final int sspatcher_network_file_invalid=2130968641;
        public static final int sspatcher_network_file_not_downloaded=2130968642;
        public static final int sspatcher_network_not_available=2130968643;
        public static final int sspatcher_network_timeout=2130968644;
        public static final int sspatcher_notice_dlg_title=2130968645;
        public static final int sspatcher_patcher_updating_now=2130968646;
    }

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=2131165184;
        public static final int sspatcher_ssudid_use_external_force=2131165185;
        public static final int sspatcher_ssudid_use_external_under_android_m=2131165186;
    }
}
