package kr.co.sysavan.sspush.gcm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int circleCrop=0x7f010010;
        public static final int imageAspectRatio=0x7f01000f;
        public static final int imageAspectRatioAdjust=0x7f01000e;
        public static final int buttonSize=0x7f010011;
        public static final int colorScheme=0x7f010012;
        public static final int scopeUris=0x7f010013;
    }
    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=0x7f070000;
        public static final int sspatcher_ssudid_use_external_force=0x7f070001;
        public static final int sspatcher_ssudid_use_external_under_android_m=0x7f070002;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark_pressed=0x7f080019;
        public static final int common_google_signin_btn_text_dark_focused=0x7f080018;
        public static final int common_google_signin_btn_text_dark_default=0x7f080016;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f080017;
        public static final int common_google_signin_btn_text_light_pressed=0x7f08001d;
        public static final int common_google_signin_btn_text_light_focused=0x7f08001c;
        public static final int common_google_signin_btn_text_light_default=0x7f08001a;
        public static final int common_google_signin_btn_text_light_disabled=0x7f08001b;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f080021;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f080020;
        public static final int common_plus_signin_btn_text_dark_default=0x7f08001e;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f08001f;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f080025;
        public static final int common_plus_signin_btn_text_light_focused=0x7f080024;
        public static final int common_plus_signin_btn_text_light_default=0x7f080022;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f080023;
        public static final int common_google_signin_btn_text_dark=0x7f080028;
        public static final int common_google_signin_btn_text_light=0x7f080029;
        public static final int common_plus_signin_btn_text_dark=0x7f08002a;
        public static final int common_plus_signin_btn_text_light=0x7f08002b;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02001c;
        public static final int common_google_signin_btn_icon_dark=0x7f02001d;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f02001e;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f02001f;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020020;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020021;
        public static final int common_google_signin_btn_icon_light=0x7f020022;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020023;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020024;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020025;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f020026;
        public static final int common_google_signin_btn_text_dark=0x7f020027;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f020028;
        public static final int common_google_signin_btn_text_dark_focused=0x7f020029;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02002a;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f02002b;
        public static final int common_google_signin_btn_text_light=0x7f02002c;
        public static final int common_google_signin_btn_text_light_disabled=0x7f02002d;
        public static final int common_google_signin_btn_text_light_focused=0x7f02002e;
        public static final int common_google_signin_btn_text_light_normal=0x7f02002f;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020030;
        public static final int common_ic_googleplayservices=0x7f020031;
        public static final int common_plus_signin_btn_icon_dark=0x7f020032;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f020033;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f020034;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f020035;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f020036;
        public static final int common_plus_signin_btn_icon_light=0x7f020037;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f020038;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f020039;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f02003a;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f02003b;
        public static final int common_plus_signin_btn_text_dark=0x7f02003c;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f02003d;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f02003e;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f02003f;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f020040;
        public static final int common_plus_signin_btn_text_light=0x7f020041;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f020042;
        public static final int common_plus_signin_btn_text_light_focused=0x7f020043;
        public static final int common_plus_signin_btn_text_light_normal=0x7f020044;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f020045;
    }
    public static final class id {
        public static final int adjust_height=0x7f0b0000;
        public static final int adjust_width=0x7f0b0001;
        public static final int none=0x7f0b0002;
        public static final int icon_only=0x7f0b0003;
        public static final int standard=0x7f0b0004;
        public static final int wide=0x7f0b0005;
        public static final int auto=0x7f0b0006;
        public static final int dark=0x7f0b0007;
        public static final int light=0x7f0b0008;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button=0x7f040011;
        public static final int common_google_play_services_enable_text=0x7f040012;
        public static final int common_google_play_services_enable_title=0x7f040013;
        public static final int common_google_play_services_install_button=0x7f040014;
        public static final int common_google_play_services_install_text_phone=0x7f040015;
        public static final int common_google_play_services_install_text_tablet=0x7f040016;
        public static final int common_google_play_services_install_title=0x7f040017;
        public static final int common_google_play_services_notification_ticker=0x7f040018;
        public static final int common_google_play_services_unknown_issue=0x7f040019;
        public static final int common_google_play_services_unsupported_text=0x7f04001a;
        public static final int common_google_play_services_unsupported_title=0x7f04001b;
        public static final int common_google_play_services_update_button=0x7f04001c;
        public static final int common_google_play_services_update_text=0x7f04001d;
        public static final int common_google_play_services_update_title=0x7f04001e;
        public static final int common_google_play_services_updating_text=0x7f04001f;
        public static final int common_google_play_services_updating_title=0x7f040020;
        public static final int common_google_play_services_wear_update_text=0x7f040021;
        public static final int common_open_on_phone=0x7f040022;
        public static final int common_signin_button_text=0x7f040023;
        public static final int common_signin_button_text_long=0x7f040024;
        public static final int sspatcher_check_update=0x7f040038;
        public static final int sspatcher_dlg_cancel=0x7f040039;
        public static final int sspatcher_dlg_confirm=0x7f04003a;
        public static final int sspatcher_dlg_exit=0x7f04003b;
        public static final int sspatcher_dlg_retry=0x7f04003c;
        public static final int sspatcher_dlg_update=0x7f04003d;
        public static final int sspatcher_fatal_dlg_title=0x7f04003e;
        public static final int sspatcher_fatal_failed_to_connect_to_server=0x7f04003f;
        public static final int sspatcher_network_airplane=0x7f040040;
        public static final int sspatcher_network_file_invalid=0x7f040041;
        public static final int sspatcher_network_file_not_downloaded=0x7f040042;
        public static final int sspatcher_network_not_available=0x7f040043;
        public static final int sspatcher_network_timeout=0x7f040044;
        public static final int sspatcher_notice_dlg_title=0x7f040045;
        public static final int sspatcher_patcher_updating_now=0x7f040046;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0a0001;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a LoadingImageView.

         */
        public static final int[] LoadingImageView={
            0x7f01000e, 0x7f01000f, 0x7f010010
        };
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#imageAspectRatioAdjust}
         * attribute's value can be found in the {@link #LoadingImageView} array.


         */
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#imageAspectRatio}
         * attribute's value can be found in the {@link #LoadingImageView} array.


         */
        public static final int LoadingImageView_imageAspectRatio=1;
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#circleCrop}
         * attribute's value can be found in the {@link #LoadingImageView} array.


         */
        public static final int LoadingImageView_circleCrop=2;
        /**
         * Attributes that can be used with a SignInButton.

         */
        public static final int[] SignInButton={
            0x7f010011, 0x7f010012, 0x7f010013
        };
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#buttonSize}
         * attribute's value can be found in the {@link #SignInButton} array.


         */
        public static final int SignInButton_buttonSize=0;
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#colorScheme}
         * attribute's value can be found in the {@link #SignInButton} array.


         */
        public static final int SignInButton_colorScheme=1;
        /**
         * <p>This symbol is the offset where the {@link kr.co.sysavan.sspush.gcm.R.attr#scopeUris}
         * attribute's value can be found in the {@link #SignInButton} array.


         */
        public static final int SignInButton_scopeUris=2;
    }
}
