package com.mitavia.icemengine;

public final class R {

    public static final class attr {
        public static final int ambientEnabled = 2130771994;
        public static final int buttonSize = 2130771995;
        public static final int cameraBearing = 2130771979;
        public static final int cameraTargetLat = 2130771980;
        public static final int cameraTargetLng = 2130771981;
        public static final int cameraTilt = 2130771982;
        public static final int cameraZoom = 2130771983;
        public static final int circleCrop = 2130771977;
        public static final int colorScheme = 2130771996;
        public static final int imageAspectRatio = 2130771976;
        public static final int imageAspectRatioAdjust = 2130771975;
        public static final int liteMode = 2130771984;
        public static final int mapType = 2130771978;
        public static final int scopeUris = 2130771997;
        public static final int uiCompass = 2130771985;
        public static final int uiMapToolbar = 2130771993;
        public static final int uiRotateGestures = 2130771986;
        public static final int uiScrollGestures = 2130771987;
        public static final int uiTiltGestures = 2130771988;
        public static final int uiZoomControls = 2130771989;
        public static final int uiZoomGestures = 2130771990;
        public static final int useViewLifecycle = 2130771991;
        public static final int zOrderOnTop = 2130771992;
    }

    public static final class color {
        public static final int accanto_dark_blue = 2131230720;
        public static final int accanto_light_blue = 2131230721;
        public static final int accanto_red = 2131230722;
        public static final int background_color = 2131230723;
        public static final int black = 2131230724;
        public static final int black_overlay = 2131230725;
        public static final int common_action_bar_splitter = 2131230728;
        public static final int common_google_signin_btn_text_dark = 2131230788;
        public static final int common_google_signin_btn_text_dark_default = 2131230729;
        public static final int common_google_signin_btn_text_dark_disabled = 2131230730;
        public static final int common_google_signin_btn_text_dark_focused = 2131230731;
        public static final int common_google_signin_btn_text_dark_pressed = 2131230732;
        public static final int common_google_signin_btn_text_light = 2131230789;
        public static final int common_google_signin_btn_text_light_default = 2131230733;
        public static final int common_google_signin_btn_text_light_disabled = 2131230734;
        public static final int common_google_signin_btn_text_light_focused = 2131230735;
        public static final int common_google_signin_btn_text_light_pressed = 2131230736;
        public static final int common_plus_signin_btn_text_dark = 2131230790;
        public static final int common_plus_signin_btn_text_dark_default = 2131230737;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131230738;
        public static final int common_plus_signin_btn_text_dark_focused = 2131230739;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131230740;
        public static final int common_plus_signin_btn_text_light = 2131230791;
        public static final int common_plus_signin_btn_text_light_default = 2131230741;
        public static final int common_plus_signin_btn_text_light_disabled = 2131230742;
        public static final int common_plus_signin_btn_text_light_focused = 2131230743;
        public static final int common_plus_signin_btn_text_light_pressed = 2131230744;
        public static final int dark_blue = 2131230745;
        public static final int gray_overlay = 2131230751;
        public static final int green = 2131230752;
        public static final int green_transparent = 2131230753;
        public static final int histogram_green_end = 2131230754;
        public static final int histogram_green_start = 2131230755;
        public static final int histogram_na_end = 2131230756;
        public static final int histogram_na_start = 2131230757;
        public static final int histogram_red_end = 2131230758;
        public static final int histogram_red_start = 2131230759;
        public static final int histogram_yellow_end = 2131230760;
        public static final int histogram_yellow_start = 2131230761;
        public static final int ic_gray = 2131230767;
        public static final int ic_orange = 2131230768;
        public static final int light_blue = 2131230769;
        public static final int orange = 2131230770;
        public static final int orange_transparent = 2131230771;
        public static final int pink = 2131230772;
        public static final int place_autocomplete_prediction_primary_text = 2131230773;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131230774;
        public static final int place_autocomplete_prediction_secondary_text = 2131230775;
        public static final int place_autocomplete_search_hint = 2131230776;
        public static final int place_autocomplete_search_text = 2131230777;
        public static final int place_autocomplete_separator = 2131230778;
        public static final int primary_color = 2131230779;
        public static final int red = 2131230780;
        public static final int red_transparent = 2131230781;
        public static final int secondary_color = 2131230782;
        public static final int white = 2131230783;
        public static final int white_overlay = 2131230784;
        public static final int yellow = 2131230786;
        public static final int yellow_transparent = 2131230787;
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131296256;
        public static final int place_autocomplete_powered_by_google_height = 2131296257;
        public static final int place_autocomplete_powered_by_google_start = 2131296258;
        public static final int place_autocomplete_prediction_height = 2131296259;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131296260;
        public static final int place_autocomplete_prediction_primary_text = 2131296261;
        public static final int place_autocomplete_prediction_secondary_text = 2131296262;
        public static final int place_autocomplete_progress_horizontal_margin = 2131296263;
        public static final int place_autocomplete_progress_size = 2131296264;
        public static final int place_autocomplete_separator_start = 2131296265;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837514;
        public static final int common_google_signin_btn_icon_dark = 2130837515;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837516;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837517;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837518;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837519;
        public static final int common_google_signin_btn_icon_light = 2130837520;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837521;
        public static final int common_google_signin_btn_icon_light_focused = 2130837522;
        public static final int common_google_signin_btn_icon_light_normal = 2130837523;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837524;
        public static final int common_google_signin_btn_text_dark = 2130837525;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837526;
        public static final int common_google_signin_btn_text_dark_focused = 2130837527;
        public static final int common_google_signin_btn_text_dark_normal = 2130837528;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837529;
        public static final int common_google_signin_btn_text_light = 2130837530;
        public static final int common_google_signin_btn_text_light_disabled = 2130837531;
        public static final int common_google_signin_btn_text_light_focused = 2130837532;
        public static final int common_google_signin_btn_text_light_normal = 2130837533;
        public static final int common_google_signin_btn_text_light_pressed = 2130837534;
        public static final int common_ic_googleplayservices = 2130837535;
        public static final int common_plus_signin_btn_icon_dark = 2130837536;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837537;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837538;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837539;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837540;
        public static final int common_plus_signin_btn_icon_light = 2130837541;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837542;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837543;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837544;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837545;
        public static final int common_plus_signin_btn_text_dark = 2130837546;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837547;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837548;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837549;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837550;
        public static final int common_plus_signin_btn_text_light = 2130837551;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837552;
        public static final int common_plus_signin_btn_text_light_focused = 2130837553;
        public static final int common_plus_signin_btn_text_light_normal = 2130837554;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837555;
        public static final int icon_data_accanto = 2130837570;
        public static final int icon_feedback_accanto = 2130837574;
        public static final int icon_sms_accanto = 2130837579;
        public static final int icon_voicecalls_accanto = 2130837583;
        public static final int logo = 2130837586;
        public static final int places_ic_clear = 2130837594;
        public static final int places_ic_search = 2130837595;
        public static final int powered_by_google_dark = 2130837597;
        public static final int powered_by_google_light = 2130837598;
        public static final int service_0_icon = 2130837644;
        public static final int service_1_icon = 2130837645;
        public static final int service_2_icon = 2130837646;
        public static final int service_3_icon = 2130837647;
        public static final int service_4_icon = 2130837648;
        public static final int service_icon = 2130837613;
    }

    public static final class id {
        public static final int adjust_height = 2131558400;
        public static final int adjust_width = 2131558401;
        public static final int auto = 2131558410;
        public static final int dark = 2131558411;
        public static final int hybrid = 2131558403;
        public static final int icon_only = 2131558407;
        public static final int light = 2131558412;
        public static final int none = 2131558402;
        public static final int normal = 2131558404;
        public static final int place_autocomplete_clear_button = 2131558490;
        public static final int place_autocomplete_powered_by_google = 2131558492;
        public static final int place_autocomplete_prediction_primary_text = 2131558494;
        public static final int place_autocomplete_prediction_secondary_text = 2131558495;
        public static final int place_autocomplete_progress = 2131558493;
        public static final int place_autocomplete_search_button = 2131558488;
        public static final int place_autocomplete_search_input = 2131558489;
        public static final int place_autocomplete_separator = 2131558491;
        public static final int satellite = 2131558405;
        public static final int standard = 2131558408;
        public static final int terrain = 2131558406;
        public static final int wide = 2131558409;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361792;
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130903056;
        public static final int place_autocomplete_item_powered_by_google = 2130903057;
        public static final int place_autocomplete_item_prediction = 2130903058;
        public static final int place_autocomplete_progress = 2130903059;
    }

    public static final class string {
        public static final int active_data = 2131099682;
        public static final int api_key_expired_notification_message = 2131099686;
        public static final int api_key_expired_notification_title = 2131099687;
        public static final int app_name = 2131099693;
        public static final int application_name = 2131099694;
        public static final int bad_audio = 2131099698;
        public static final int call_drop = 2131099710;
        public static final int call_drop_text = 2131099711;
        public static final int call_drop_title = 2131099712;
        public static final int call_drop_weak_signal_text = 2131099713;
        public static final int closed = 2131099726;
        public static final int common_google_play_services_api_unavailable_text = 2131099648;
        public static final int common_google_play_services_enable_button = 2131099649;
        public static final int common_google_play_services_enable_text = 2131099650;
        public static final int common_google_play_services_enable_title = 2131099651;
        public static final int common_google_play_services_install_button = 2131099652;
        public static final int common_google_play_services_install_text_phone = 2131099653;
        public static final int common_google_play_services_install_text_tablet = 2131099654;
        public static final int common_google_play_services_install_title = 2131099655;
        public static final int common_google_play_services_invalid_account_text = 2131099656;
        public static final int common_google_play_services_invalid_account_title = 2131099657;
        public static final int common_google_play_services_network_error_text = 2131099658;
        public static final int common_google_play_services_network_error_title = 2131099659;
        public static final int common_google_play_services_notification_ticker = 2131099660;
        public static final int common_google_play_services_resolution_required_text = 2131099661;
        public static final int common_google_play_services_resolution_required_title = 2131099662;
        public static final int common_google_play_services_restricted_profile_text = 2131099663;
        public static final int common_google_play_services_restricted_profile_title = 2131099664;
        public static final int common_google_play_services_sign_in_failed_text = 2131099665;
        public static final int common_google_play_services_sign_in_failed_title = 2131099666;
        public static final int common_google_play_services_unknown_issue = 2131099667;
        public static final int common_google_play_services_unsupported_text = 2131099668;
        public static final int common_google_play_services_unsupported_title = 2131099669;
        public static final int common_google_play_services_update_button = 2131099670;
        public static final int common_google_play_services_update_text = 2131099671;
        public static final int common_google_play_services_update_title = 2131099672;
        public static final int common_google_play_services_updating_text = 2131099673;
        public static final int common_google_play_services_updating_title = 2131099674;
        public static final int common_google_play_services_wear_update_text = 2131099675;
        public static final int common_open_on_phone = 2131099676;
        public static final int common_signin_button_text = 2131099677;
        public static final int common_signin_button_text_long = 2131099678;
        public static final int contact_request = 2131099732;
        public static final int incoming_to_voicemail = 2131099752;
        public static final int loading = 2131099761;
        public static final int messages_not_transmitted = 2131099780;
        public static final int messages_transmitted_slowly = 2131099781;
        public static final int no_data = 2131099790;
        public static final int no_internet_connection = 2131099792;
        public static final int no_ringing_tone = 2131099794;
        public static final int no_voice = 2131099795;
        public static final int notification_appears = 2131099798;
        public static final int notification_text = 2131099799;
        public static final int notification_ticket_commented = 2131099800;
        public static final int notification_ticket_status_updated_ticker = 2131099801;
        public static final int notification_ticket_updated_title = 2131099802;
        public static final int open = 2131099804;
        public static final int open_feedback = 2131099805;
        public static final int pending = 2131099810;
        public static final int place_autocomplete_clear_button = 2131099679;
        public static final int place_autocomplete_search_hint = 2131099680;
        public static final int play_services_needs_tc_accepting = 2131099811;
        public static final int play_services_not_available = 2131099812;
        public static final int quality = 2131099815;
        public static final int send_feedback = 2131099833;
        public static final int slow_connection = 2131099844;
        public static final int solved = 2131099846;
        public static final int unreliable_connection = 2131099906;
        public static final int weak_signal = 2131099910;
    }

    public static final class style {
        public static final int background = 2131427328;
        public static final int primary_foreground = 2131427333;
        public static final int primary_text = 2131427334;
        public static final int secondary_foreground = 2131427335;
        public static final int secondary_text = 2131427336;
        public static final int service_0_icon = 2131427337;
        public static final int service_1_icon = 2131427338;
        public static final int service_2_icon = 2131427339;
        public static final int service_3_icon = 2131427340;
        public static final int service_4_icon = 2131427341;
        public static final int status_field_container = 2131427342;
        public static final int status_field_descriptiontext = 2131427343;
        public static final int status_field_valuetext = 2131427344;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130771975, 2130771976, 2130771977};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = {2130771995, 2130771996, 2130771997};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
