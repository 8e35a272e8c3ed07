package com.obletec.android.domain;

public final class R {

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903108;
        public static final int circleCrop = 2130903115;
        public static final int colorScheme = 2130903130;
        public static final int font = 2130903166;
        public static final int fontProviderAuthority = 2130903168;
        public static final int fontProviderCerts = 2130903169;
        public static final int fontProviderFetchStrategy = 2130903170;
        public static final int fontProviderFetchTimeout = 2130903171;
        public static final int fontProviderPackage = 2130903172;
        public static final int fontProviderQuery = 2130903173;
        public static final int fontStyle = 2130903174;
        public static final int fontWeight = 2130903175;
        public static final int imageAspectRatio = 2130903186;
        public static final int imageAspectRatioAdjust = 2130903187;
        public static final int scopeUris = 2130903253;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034152;
        public static final int common_google_signin_btn_text_dark_default = 2131034153;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034154;
        public static final int common_google_signin_btn_text_dark_focused = 2131034155;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034156;
        public static final int common_google_signin_btn_text_light = 2131034157;
        public static final int common_google_signin_btn_text_light_default = 2131034158;
        public static final int common_google_signin_btn_text_light_disabled = 2131034159;
        public static final int common_google_signin_btn_text_light_focused = 2131034160;
        public static final int common_google_signin_btn_text_light_pressed = 2131034161;
        public static final int common_google_signin_btn_tint = 2131034162;
        public static final int notification_action_color_filter = 2131034186;
        public static final int notification_icon_bg_color = 2131034187;
        public static final int notification_material_background_media_default_color = 2131034188;
        public static final int primary_text_default_material_dark = 2131034197;
        public static final int ripple_material_light = 2131034203;
        public static final int secondary_text_default_material_dark = 2131034205;
        public static final int secondary_text_default_material_light = 2131034206;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099729;
        public static final int compat_button_inset_vertical_material = 2131099730;
        public static final int compat_button_padding_horizontal_material = 2131099731;
        public static final int compat_button_padding_vertical_material = 2131099732;
        public static final int compat_control_corner_material = 2131099733;
        public static final int notification_action_icon_size = 2131099753;
        public static final int notification_action_text_size = 2131099754;
        public static final int notification_big_circle_margin = 2131099755;
        public static final int notification_content_margin_start = 2131099756;
        public static final int notification_large_icon_height = 2131099757;
        public static final int notification_large_icon_width = 2131099758;
        public static final int notification_main_column_padding_top = 2131099759;
        public static final int notification_media_narrow_margin = 2131099760;
        public static final int notification_right_icon_size = 2131099761;
        public static final int notification_right_side_padding_top = 2131099762;
        public static final int notification_small_icon_background_padding = 2131099763;
        public static final int notification_small_icon_size_as_large = 2131099764;
        public static final int notification_subtext_size = 2131099765;
        public static final int notification_top_pad = 2131099766;
        public static final int notification_top_pad_large_text = 2131099767;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165277;
        public static final int common_google_signin_btn_icon_dark = 2131165278;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165279;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165280;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165281;
        public static final int common_google_signin_btn_icon_disabled = 2131165282;
        public static final int common_google_signin_btn_icon_light = 2131165283;
        public static final int common_google_signin_btn_icon_light_focused = 2131165284;
        public static final int common_google_signin_btn_icon_light_normal = 2131165285;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165286;
        public static final int common_google_signin_btn_text_dark = 2131165287;
        public static final int common_google_signin_btn_text_dark_focused = 2131165288;
        public static final int common_google_signin_btn_text_dark_normal = 2131165289;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165290;
        public static final int common_google_signin_btn_text_disabled = 2131165291;
        public static final int common_google_signin_btn_text_light = 2131165292;
        public static final int common_google_signin_btn_text_light_focused = 2131165293;
        public static final int common_google_signin_btn_text_light_normal = 2131165294;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165295;
        public static final int googleg_disabled_color_18 = 2131165298;
        public static final int googleg_standard_color_18 = 2131165299;
        public static final int ic_notification = 2131165329;
        public static final int notification_action_background = 2131165341;
        public static final int notification_bg = 2131165342;
        public static final int notification_bg_low = 2131165343;
        public static final int notification_bg_low_normal = 2131165344;
        public static final int notification_bg_low_pressed = 2131165345;
        public static final int notification_bg_normal = 2131165346;
        public static final int notification_bg_normal_pressed = 2131165347;
        public static final int notification_icon_background = 2131165348;
        public static final int notification_template_icon_bg = 2131165349;
        public static final int notification_template_icon_low_bg = 2131165350;
        public static final int notification_tile_bg = 2131165351;
        public static final int notify_panel_notification_icon_bg = 2131165352;
    }

    public static final class id {
        public static final int action0 = 2131230727;
        public static final int action_container = 2131230735;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int adjust_height = 2131230748;
        public static final int adjust_width = 2131230749;
        public static final int async = 2131230755;
        public static final int auto = 2131230756;
        public static final int blocking = 2131230758;
        public static final int cancel_action = 2131230767;
        public static final int chronometer = 2131230772;
        public static final int dark = 2131230782;
        public static final int end_padder = 2131230788;
        public static final int forever = 2131230794;
        public static final int icon = 2131230813;
        public static final int icon_group = 2131230814;
        public static final int icon_only = 2131230815;
        public static final int info = 2131230819;
        public static final int italic = 2131230820;
        public static final int light = 2131230822;
        public static final int line1 = 2131230823;
        public static final int line3 = 2131230824;
        public static final int media_actions = 2131230829;
        public static final int none = 2131230837;
        public static final int normal = 2131230838;
        public static final int notification_background = 2131230839;
        public static final int notification_main_column = 2131230840;
        public static final int notification_main_column_container = 2131230841;
        public static final int right_icon = 2131230856;
        public static final int right_side = 2131230857;
        public static final int standard = 2131230884;
        public static final int status_bar_latest_event_content = 2131230886;
        public static final int text = 2131230895;
        public static final int text2 = 2131230896;
        public static final int time = 2131230902;
        public static final int title = 2131230903;
        public static final int wide = 2131230913;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int google_play_services_version = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296261;
    }

    public static final class layout {
        public static final int notification_action = 2131361830;
        public static final int notification_action_tombstone = 2131361831;
        public static final int notification_media_action = 2131361832;
        public static final int notification_media_cancel_action = 2131361833;
        public static final int notification_template_big_media = 2131361834;
        public static final int notification_template_big_media_custom = 2131361835;
        public static final int notification_template_big_media_narrow = 2131361836;
        public static final int notification_template_big_media_narrow_custom = 2131361837;
        public static final int notification_template_custom_big = 2131361838;
        public static final int notification_template_icon_group = 2131361839;
        public static final int notification_template_lines_media = 2131361840;
        public static final int notification_template_media = 2131361841;
        public static final int notification_template_media_custom = 2131361842;
        public static final int notification_template_part_chronometer = 2131361843;
        public static final int notification_template_part_time = 2131361844;
    }

    public static final class string {
        public static final int abi_mismatch = 2131558429;
        public static final int allowed_vpn_apps_info = 2131558433;
        public static final int app_name = 2131558434;
        public static final int app_no_longer_exists = 2131558435;
        public static final int building_configration = 2131558442;
        public static final int built_by = 2131558443;
        public static final int cancel_connection_query = 2131558445;
        public static final int cannotparsecert = 2131558446;
        public static final int common_google_play_services_enable_button = 2131558447;
        public static final int common_google_play_services_enable_text = 2131558448;
        public static final int common_google_play_services_enable_title = 2131558449;
        public static final int common_google_play_services_install_button = 2131558450;
        public static final int common_google_play_services_install_text = 2131558451;
        public static final int common_google_play_services_install_title = 2131558452;
        public static final int common_google_play_services_notification_channel_name = 2131558453;
        public static final int common_google_play_services_notification_ticker = 2131558454;
        public static final int common_google_play_services_unknown_issue = 2131558455;
        public static final int common_google_play_services_unsupported_text = 2131558456;
        public static final int common_google_play_services_update_button = 2131558457;
        public static final int common_google_play_services_update_text = 2131558458;
        public static final int common_google_play_services_update_title = 2131558459;
        public static final int common_google_play_services_updating_text = 2131558460;
        public static final int common_google_play_services_wear_update_text = 2131558461;
        public static final int common_open_on_phone = 2131558462;
        public static final int common_signin_button_text = 2131558463;
        public static final int common_signin_button_text_long = 2131558464;
        public static final int custom_route_format_error = 2131558467;
        public static final int data_authority_name = 2131558468;
        public static final int data_process_name = 2131558469;
        public static final int days_left = 2131558470;
        public static final int debug_build = 2131558471;
        public static final int disallowed_vpn_apps_info = 2131558472;
        public static final int dns_add_error = 2131558473;
        public static final int dns_server_info = 2131558474;
        public static final int domain_process_name = 2131558475;
        public static final int error = 2131558476;
        public static final int error_rsa_sign = 2131558482;
        public static final int getproxy_error = 2131558498;
        public static final int hours_left = 2131558499;
        public static final int ignore_multicast_route = 2131558500;
        public static final int ip_add_error = 2131558502;
        public static final int ip_looks_like_subnet = 2131558503;
        public static final int ip_not_cidr = 2131558504;
        public static final int ipv4_format_error = 2131558505;
        public static final int jelly_keystore_alphanumeric_bug = 2131558506;
        public static final int keyChainAccessError = 2131558507;
        public static final int keychain_access = 2131558508;
        public static final int keychain_nocacert = 2131558509;
        public static final int last_openvpn_tun_config = 2131558510;
        public static final int local_ip_info = 2131558513;
        public static final int minidump_generated = 2131558529;
        public static final int missing_ca_certificate = 2131558530;
        public static final int missing_certificates = 2131558531;
        public static final int missing_tlsauth = 2131558532;
        public static final int mobile_info = 2131558533;
        public static final int months_left = 2131558534;
        public static final int netstatus = 2131558536;
        public static final int no_allowed_app = 2131558549;
        public static final int no_error_found = 2131558550;
        public static final int no_keystore_cert_selected = 2131558551;
        public static final int official_build = 2131558561;
        public static final int opentun_no_ipaddr = 2131558562;
        public static final int password = 2131558563;
        public static final int permission_description_appdata = 2131558564;
        public static final int permission_group_description = 2131558565;
        public static final int permission_group_label = 2131558566;
        public static final int permission_group_name = 2131558567;
        public static final int permission_label_appdata = 2131558568;
        public static final int permission_name_appdata = 2131558569;
        public static final int permission_revoked = 2131558570;
        public static final int pkcs12_file_encryption_key = 2131558571;
        public static final int private_key_password = 2131558575;
        public static final int remote_no_server_selected = 2131558593;
        public static final int reread_log = 2131558594;
        public static final int route_not_cidr = 2131558601;
        public static final int route_not_netip = 2131558602;
        public static final int route_rejected = 2131558603;
        public static final int routes_debug = 2131558604;
        public static final int routes_info_excl = 2131558605;
        public static final int routes_info_incl = 2131558606;
        public static final int s1 = 2131558607;
        public static final int s2 = 2131558608;
        public static final int s3 = 2131558609;
        public static final int s4 = 2131558610;
        public static final int s5 = 2131558611;
        public static final int s6 = 2131558612;
        public static final int s7 = 2131558613;
        public static final int screen_nopersistenttun = 2131558614;
        public static final int screenoff_pause = 2131558615;
        public static final int service_restarted = 2131558623;
        public static final int session_ipv4string = 2131558624;
        public static final int session_ipv6string = 2131558625;
        public static final int state_add_routes = 2131558628;
        public static final int state_assign_ip = 2131558629;
        public static final int state_auth = 2131558630;
        public static final int state_auth_failed = 2131558631;
        public static final int state_connected = 2131558632;
        public static final int state_connecting = 2131558633;
        public static final int state_disconnected = 2131558634;
        public static final int state_exiting = 2131558635;
        public static final int state_get_config = 2131558636;
        public static final int state_nonetwork = 2131558637;
        public static final int state_noprocess = 2131558638;
        public static final int state_reconnecting = 2131558639;
        public static final int state_resolve = 2131558640;
        public static final int state_screenoff = 2131558641;
        public static final int state_tcp_connect = 2131558642;
        public static final int state_userpause = 2131558645;
        public static final int state_wait = 2131558646;
        public static final int status_bar_notification_info_overflow = 2131558647;
        public static final int statusline_bytecount = 2131558648;
        public static final int title_cancel = 2131558653;
        public static final int tun_error_helpful = 2131558655;
        public static final int tun_open_error = 2131558656;
        public static final int unhandled_exception = 2131558659;
        public static final int unhandled_exception_context = 2131558660;
        public static final int unknown_state = 2131558661;
        public static final int using_proxy = 2131558672;
        public static final int warn_no_dns = 2131558679;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624166;
        public static final int TextAppearance_Compat_Notification_Info = 2131624167;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624168;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624169;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624170;
        public static final int TextAppearance_Compat_Notification_Media = 2131624171;
        public static final int TextAppearance_Compat_Notification_Time = 2131624172;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624173;
        public static final int TextAppearance_Compat_Notification_Title = 2131624174;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624175;
        public static final int Theme_IAPTheme = 2131624216;
        public static final int Widget_Compat_NotificationActionContainer = 2131624296;
        public static final int Widget_Compat_NotificationActionText = 2131624297;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = new int[]{R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
