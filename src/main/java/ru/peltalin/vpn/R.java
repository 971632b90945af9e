package ru.peltalin.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int peltalin_background = 0x7f020006;
    public static int peltalin_blue = 0x7f020007;
    public static int peltalin_cyan = 0x7f020008;
    public static int peltalin_surface = 0x7f020009;
    public static int peltalin_text_primary = 0x7f02000a;
    public static int peltalin_text_secondary = 0x7f02000b;
    public static int peltalin_violet = 0x7f02000c;
  }

  public static final class string {
    private string() {}

    public static int activation_activate = 0x7f090000;
    public static int activation_code_hint = 0x7f090001;
    public static int activation_status_already_used = 0x7f090002;
    public static int activation_status_device_limit = 0x7f090003;
    public static int activation_status_expired = 0x7f090004;
    public static int activation_status_incomplete = 0x7f090005;
    public static int activation_status_invalid = 0x7f090006;
    public static int activation_status_loading = 0x7f090007;
    public static int activation_status_network_error = 0x7f090008;
    public static int activation_status_profile_unavailable = 0x7f090009;
    public static int activation_status_revoked = 0x7f09000a;
    public static int activation_status_subscription_inactive = 0x7f09000b;
    public static int activation_status_success = 0x7f09000c;
    public static int activation_subtitle = 0x7f09000d;
    public static int activation_title = 0x7f09000e;
    public static int app_name = 0x7f090010;
    public static int help_back = 0x7f09001d;
    public static int help_button_channel = 0x7f09001e;
    public static int help_button_report = 0x7f09001f;
    public static int help_button_support = 0x7f090020;
    public static int help_check_connection = 0x7f090021;
    public static int help_check_core = 0x7f090022;
    public static int help_check_dns = 0x7f090023;
    public static int help_check_fail = 0x7f090024;
    public static int help_check_https = 0x7f090025;
    public static int help_check_internet_failed = 0x7f090026;
    public static int help_check_internet_ok = 0x7f090027;
    public static int help_check_never_connected = 0x7f090028;
    public static int help_check_pass = 0x7f090029;
    public static int help_check_traffic = 0x7f09002a;
    public static int help_check_tun = 0x7f09002b;
    public static int help_check_unmeasurable = 0x7f09002c;
    public static int help_checking = 0x7f09002d;
    public static int help_config_version = 0x7f09002e;
    public static int help_core_version = 0x7f09002f;
    public static int help_legal_hint = 0x7f090030;
    public static int help_licenses_link = 0x7f090031;
    public static int help_logout = 0x7f090032;
    public static int help_logout_confirm_cancel = 0x7f090033;
    public static int help_logout_confirm_message = 0x7f090034;
    public static int help_logout_confirm_title = 0x7f090035;
    public static int help_logout_confirm_yes = 0x7f090036;
    public static int help_network_cellular = 0x7f090037;
    public static int help_network_none = 0x7f090038;
    public static int help_network_other = 0x7f090039;
    public static int help_network_wifi = 0x7f09003a;
    public static int help_privacy = 0x7f09003b;
    public static int help_report_subject = 0x7f09003c;
    public static int help_terms = 0x7f09003d;
    public static int help_title = 0x7f09003e;
    public static int help_unknown = 0x7f09003f;
    public static int help_version = 0x7f090040;
    public static int home_app_name = 0x7f090041;
    public static int home_button_connect = 0x7f090042;
    public static int home_button_disconnect = 0x7f090043;
    public static int home_button_enter_code = 0x7f090044;
    public static int home_button_open_bot = 0x7f090045;
    public static int home_button_retry = 0x7f090046;
    public static int home_button_working = 0x7f090047;
    public static int home_expiry = 0x7f090048;
    public static int home_help_link = 0x7f090049;
    public static int home_no_code_open_bot = 0x7f09004a;
    public static int home_settings_link = 0x7f09004b;
    public static int home_status_connected = 0x7f09004c;
    public static int home_status_device_revoked = 0x7f09004d;
    public static int home_status_disconnected = 0x7f09004e;
    public static int home_status_disconnecting = 0x7f09004f;
    public static int home_status_error_another_vpn = 0x7f090050;
    public static int home_status_error_api_temporary = 0x7f090051;
    public static int home_status_error_core_start_failed = 0x7f090052;
    public static int home_status_error_no_internet = 0x7f090053;
    public static int home_status_error_profile_rejected = 0x7f090054;
    public static int home_status_error_server_unreachable = 0x7f090055;
    public static int home_status_error_tunnel_no_internet = 0x7f090056;
    public static int home_status_error_unknown = 0x7f090057;
    public static int home_status_error_vpn_permission_denied = 0x7f090058;
    public static int home_status_expired = 0x7f090059;
    public static int home_status_loading_profile = 0x7f09005a;
    public static int home_status_membership_required = 0x7f09005b;
    public static int home_status_no_subscription = 0x7f09005c;
    public static int home_status_not_activated = 0x7f09005d;
    public static int home_status_opening_tunnel = 0x7f09005e;
    public static int home_status_private_dns = 0x7f09005f;
    public static int home_status_reconnecting = 0x7f090060;
    public static int home_status_revoked = 0x7f090061;
    public static int home_status_starting_core = 0x7f090062;
    public static int home_status_traffic_exhausted = 0x7f090063;
    public static int home_status_update_required = 0x7f090064;
    public static int home_status_validating = 0x7f090065;
    public static int home_subscription_link = 0x7f090066;
    public static int home_traffic_remaining = 0x7f090067;
    public static int home_update_available = 0x7f090068;
    public static int licenses_back = 0x7f09006b;
    public static int licenses_load_failed = 0x7f09006c;
    public static int licenses_loading = 0x7f09006d;
    public static int licenses_source_offer = 0x7f09006e;
    public static int licenses_title = 0x7f09006f;
    public static int nodes_automatic = 0x7f0900aa;
    public static int nodes_automatic_hint = 0x7f0900ab;
    public static int nodes_back = 0x7f0900ac;
    public static int nodes_loading = 0x7f0900ad;
    public static int nodes_title = 0x7f0900ae;
    public static int nodes_unavailable_hint = 0x7f0900af;
    public static int settings_applies_on_next_connect = 0x7f0900b4;
    public static int settings_back = 0x7f0900b5;
    public static int settings_mode_global = 0x7f0900b6;
    public static int settings_mode_global_hint = 0x7f0900b7;
    public static int settings_mode_rules = 0x7f0900b8;
    public static int settings_mode_rules_hint = 0x7f0900b9;
    public static int settings_routing_heading = 0x7f0900ba;
    public static int settings_title = 0x7f0900bb;
    public static int spike_activate = 0x7f0900bc;
    public static int spike_boot_off = 0x7f0900bd;
    public static int spike_boot_on = 0x7f0900be;
    public static int spike_check_core = 0x7f0900bf;
    public static int spike_connect = 0x7f0900c0;
    public static int spike_core_checking = 0x7f0900c1;
    public static int spike_core_config_rejected = 0x7f0900c2;
    public static int spike_core_load_failed = 0x7f0900c3;
    public static int spike_core_ok = 0x7f0900c4;
    public static int spike_disconnect = 0x7f0900c5;
    public static int spike_profile_real = 0x7f0900c6;
    public static int spike_profile_synthetic = 0x7f0900c7;
    public static int spike_protect_stats = 0x7f0900c8;
    public static int spike_session_active = 0x7f0900c9;
    public static int spike_session_logged_out = 0x7f0900ca;
    public static int spike_status_connected = 0x7f0900cb;
    public static int spike_status_failed = 0x7f0900cc;
    public static int spike_status_gave_up = 0x7f0900cd;
    public static int spike_status_idle = 0x7f0900ce;
    public static int spike_status_no_profile = 0x7f0900cf;
    public static int spike_status_permission = 0x7f0900d0;
    public static int spike_status_permission_denied = 0x7f0900d1;
    public static int spike_status_private_dns = 0x7f0900d2;
    public static int spike_status_profile_rejected = 0x7f0900d3;
    public static int spike_status_reconnecting = 0x7f0900d4;
    public static int spike_status_revoked = 0x7f0900d5;
    public static int spike_status_service_unavailable = 0x7f0900d6;
    public static int spike_status_starting = 0x7f0900d7;
    public static int spike_status_stopped = 0x7f0900d8;
    public static int spike_status_unvalidated = 0x7f0900d9;
    public static int spike_status_validating = 0x7f0900da;
    public static int spike_subtitle = 0x7f0900db;
    public static int spike_title = 0x7f0900dc;
    public static int subscription_back = 0x7f0900e1;
    public static int subscription_button_buy = 0x7f0900e2;
    public static int subscription_button_renew = 0x7f0900e3;
    public static int subscription_devices = 0x7f0900e4;
    public static int subscription_expired_at = 0x7f0900e5;
    public static int subscription_expires_at = 0x7f0900e6;
    public static int subscription_load_failed = 0x7f0900e7;
    public static int subscription_loading = 0x7f0900e8;
    public static int subscription_nodes_link = 0x7f0900e9;
    public static int subscription_referral_link = 0x7f0900ea;
    public static int subscription_status_active = 0x7f0900eb;
    public static int subscription_status_active_trial = 0x7f0900ec;
    public static int subscription_status_disabled = 0x7f0900ed;
    public static int subscription_status_expired = 0x7f0900ee;
    public static int subscription_status_none = 0x7f0900ef;
    public static int subscription_status_unknown = 0x7f0900f0;
    public static int subscription_title = 0x7f0900f1;
    public static int subscription_traffic = 0x7f0900f2;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }
}
