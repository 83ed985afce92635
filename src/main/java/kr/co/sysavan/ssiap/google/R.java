package kr.co.sysavan.ssiap.google;

public final class R {
    public static final class string {
        public static final int ssiap_alert_title_info=2130968614;
        public static final int ssiap_already_purchased=2130968615;
        public static final int ssiap_btn_cancel=2130968616;
        public static final int ssiap_btn_confirm=2130968617;
        public static final int ssiap_btn_no=2130968618;
        public static final int ssiap_btn_yes=2130968619;
        public static final int ssiap_canceled_purchase=2130968620;
        public static final int ssiap_check_bought_history=2130968621;
        public static final int ssiap_complete_purchase=2130968622;
        public static final int ssiap_confirm_purchase=2130968623;
        public static final int ssiap_fail_etc=2130968624;
        public static final int ssiap_fail_maintenance=2130968625;
        public static final int ssiap_fail_network=2130968626;
        public static final int ssiap_fail_restore=2130968627;
        public static final int ssiap_popup_title_confirm=2130968628;
        public static final int ssiap_processing_consume=2130968629;
        public static final int ssiap_processing_purchase=2130968630;
        public static final int ssiap_succ_restore=2130968631;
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
    public static final class style {
        public static final int Theme_Transparent=2131034133;
    }
    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=2131165184;
        public static final int sspatcher_ssudid_use_external_force=2131165185;
        public static final int sspatcher_ssudid_use_external_under_android_m=2131165186;
    }
}
