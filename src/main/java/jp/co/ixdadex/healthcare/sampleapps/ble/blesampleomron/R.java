package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

public final class R {
    public static final class attr {
        public static final int minLength = 2130771968;
    }
    public static final class bool {
        public static final int default_value_assist_pairing_dialog = 2131165185;
        public static final int default_value_enable_auto_pairing = 2131165186;
        public static final int default_value_enable_connect_retry = 2131165187;
        public static final int default_value_stable_connection = 2131165188;
        public static final int default_value_use_create_bond = 2131165189;
        public static final int default_value_use_refresh_gatt = 2131165190;
        public static final int default_value_use_remove_bond = 2131165191;
        public static final int default_value_write_cts = 2131165192;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296260;
        public static final int activity_vertical_margin = 2131296261;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837527;
        public static final int shape_rounded_corners_4dp = 2130837570;
        public static final int shape_stroke_1dp = 2130837571;
    }
    public static final class id {
        public static final int Separator1 = 2131427539;
        public static final int Separator2 = 2131427541;
        public static final int advertising_interval = 2131427518;
        public static final int bluetoothSwitch = 2131427352;
        public static final int bond_state = 2131427517;
        public static final int btn = 2131427521;
        public static final int btnBLS = 2131427484;
        public static final int btnClear = 2131427538;
        public static final int btnConnect = 2131427350;
        public static final int btnDeleteLogFile = 2131427543;
        public static final int btnHistory = 2131427509;
        public static final int btnLog = 2131427486;
        public static final int btnLogLevel = 2131427540;
        public static final int btnSave = 2131427542;
        public static final int btnSendMail = 2131427544;
        public static final int btnSet = 2131427351;
        public static final int btnUpdate = 2131427537;
        public static final int btnWSS = 2131427485;
        public static final int btn_connect = 2131427519;
        public static final int hsMain = 2131427379;
        public static final int len = 2131427602;
        public static final int list_item = 2131427514;
        public static final int llFooter = 2131427341;
        public static final int llHeader = 2131427340;
        public static final int local_name = 2131427515;
        public static final int mac_address = 2131427516;
        public static final int menu_initialize_settings = 2131427646;
        public static final int menu_settings = 2131427636;
        public static final int raw_data = 2131427605;
        public static final int rlMain = 2131427339;
        public static final int rssi = 2131427520;
        public static final int scan_list = 2131427338;
        public static final int table_details = 2131427606;
        public static final int text = 2131427330;
        public static final int textViewVersion = 2131427483;
        public static final int tlBloodPressure = 2131427353;
        public static final int tlHistoryTable = 2131427380;
        public static final int tlShowInfo = 2131427510;
        public static final int tvACLStatusLavel = 2131427344;
        public static final int tvACLStatusValue = 2131427345;
        public static final int tvBDAddrLabel = 2131427373;
        public static final int tvBDAddrValue = 2131427374;
        public static final int tvBPMLabel = 2131427354;
        public static final int tvBatteryLevelLabel = 2131427375;
        public static final int tvBatteryLevelValue = 2131427376;
        public static final int tvBodyMovementLabel = 2131427367;
        public static final int tvBodyMovementValue = 2131427368;
        public static final int tvBondStatusLavel = 2131427342;
        public static final int tvBondStatusValue = 2131427343;
        public static final int tvCurrentTimeLabel = 2131427377;
        public static final int tvCurrentTimeValue = 2131427378;
        public static final int tvDetailedStateLavel = 2131427348;
        public static final int tvDetailedStateValue = 2131427349;
        public static final int tvDevInfoLabel = 2131427371;
        public static final int tvDiastolicLabel = 2131427359;
        public static final int tvDiastolicValue = 2131427360;
        public static final int tvGattStatusLavel = 2131427346;
        public static final int tvGattStatusValue = 2131427347;
        public static final int tvInfoLabel = 2131427511;
        public static final int tvIrregularPulseLabel = 2131427369;
        public static final int tvIrregularPulseValue = 2131427370;
        public static final int tvLocalNameValue = 2131427372;
        public static final int tvMeanAPLabel = 2131427361;
        public static final int tvMeanAPValue = 2131427362;
        public static final int tvPulseRateLabel = 2131427363;
        public static final int tvPulseRateValue = 2131427364;
        public static final int tvSelectFunctionLabel = 2131427482;
        public static final int tvSystolicLabel = 2131427357;
        public static final int tvSystolicValue = 2131427358;
        public static final int tvTimestampLabel = 2131427355;
        public static final int tvTimestampValue = 2131427356;
        public static final int tvUserIDLabel = 2131427365;
        public static final int tvUserIDValue = 2131427366;
        public static final int tvWeightLabel = 2131427512;
        public static final int tvWeightValue = 2131427513;
        public static final int txtRow = 2131427475;
        public static final int type = 2131427603;
        public static final int value = 2131427604;
    }
    public static final class integer {
        public static final int animation_duration_millisecond = 2131492864;
        public static final int scan_result_refresh_interval_millisecond = 2131492866;
    }
    public static final class layout {
        public static final int activity_ble_scan_list = 2130903040;
        public static final int activity_bls = 2130903041;
        public static final int activity_bls_historical = 2130903042;
        public static final int activity_logview_list_row = 2130903048;
        public static final int activity_ixdadex_main = 2130903050;
        public static final int activity_wss = 2130903055;
        public static final int activity_wss_historical = 2130903056;
        public static final int ble_scan_list_item = 2130903057;
        public static final int check_permission = 2130903058;
        public static final int fragment_logview = 2130903061;
        public static final int listview = 2130903066;
        public static final int raw_data_details_item = 2130903090;
        public static final int raw_data_dialog = 2130903091;
    }
    public static final class menu {
        public static final int base_menu = 2131558400;
        public static final int settings_menu = 2131558402;
    }
    public static final class string {
        public static final int action_settings = 2131099649;
        public static final int ad_structure_details_title = 2131099650;
        public static final int ad_structure_length = 2131099651;
        public static final int ad_structure_type = 2131099652;
        public static final int ad_structure_value = 2131099653;
        public static final int app_name = 2131099654;
        public static final int bluetooth_doesnt_work = 2131099661;
        public static final int bond_state_bonded = 2131099662;
        public static final int bond_state_bonding = 2131099663;
        public static final int bond_state_none = 2131099664;
        public static final int bond_state_unknown = 2131099665;
        public static final int btn_clear = 2131099666;
        public static final int btn_delete_log_file = 2131099667;
        public static final int btn_loglevel = 2131099668;
        public static final int btn_save = 2131099669;
        public static final int btn_sendmail = 2131099670;
        public static final int btn_update = 2131099671;
        public static final int category_communication_settings = 2131099674;
        public static final int category_connection_settings = 2131099675;
        public static final int category_disconnection_settings = 2131099676;
        public static final int confirm_pairing_request = 2131099678;
        public static final int connect = 2131099679;
        public static final int connecting = 2131099680;
        public static final int decibel_dbm = 2131099681;
        public static final int default_auto_pairing_pin_code = 2131099682;
        public static final int default_connect_retry_count = 2131099683;
        public static final int default_discover_service_delay_time = 2131099684;
        public static final int default_stable_connection_wait_time = 2131099685;
        public static final int delete_file_complete = 2131099686;
        public static final int delete_file_failed = 2131099687;
        public static final int disable_bt = 2131099688;
        public static final int disconnect = 2131099689;
        public static final int disconnecting = 2131099690;
        public static final int enable_bt = 2131099692;
        public static final int hello_world = 2131099707;
        public static final int help_save = 2131099708;
        public static final int key_assist_pairing_dialog = 2131099709;
        public static final int key_auto_pairing_pin_code = 2131099710;
        public static final int key_connect_retry_count = 2131099711;
        public static final int key_discover_service_delay_time = 2131099712;
        public static final int key_enable_auto_pairing = 2131099713;
        public static final int key_enable_connect_retry = 2131099714;
        public static final int key_stable_connection = 2131099715;
        public static final int key_stable_connection_wait_time = 2131099716;
        public static final int key_use_create_bond = 2131099717;
        public static final int key_use_refresh_gatt = 2131099718;
        public static final int key_use_remove_bond = 2131099719;
        public static final int key_write_cts = 2131099720;
        public static final int location_permission_denied_message = 2131099721;
        public static final int menu_initialize_settings = 2131099722;
        public static final int menu_settings = 2131099723;
        public static final int menu_startservice = 2131099724;
        public static final int menu_stopservice = 2131099725;
        public static final int milli_second = 2131099726;
        public static final int raw_data_title = 2131099733;
        public static final int save_complete = 2131099734;
        public static final int save_failed = 2131099735;
        public static final int scan_start_failed_message = 2131099737;
        public static final int scan_stop_message = 2131099738;
        public static final int service_started = 2131099741;
        public static final int service_stopped = 2131099742;
        public static final int service_warning = 2131099743;
        public static final int storage_permission_denied_message = 2131099745;
        public static final int summary_discover_service_delay_time = 2131099746;
        public static final int summary_stable_connection_wait_time = 2131099747;
        public static final int title_assist_pairing_dialog = 2131099748;
        public static final int title_auto_pairing_pin_code = 2131099749;
        public static final int title_connect_retry_count = 2131099750;
        public static final int title_discover_service_delay_time = 2131099751;
        public static final int title_enable_auto_pairing = 2131099752;
        public static final int title_enable_connect_retry = 2131099753;
        public static final int title_stable_connection = 2131099756;
        public static final int title_stable_connection_wait_time = 2131099757;
        public static final int title_use_create_bond = 2131099758;
        public static final int title_use_refresh_gatt = 2131099759;
        public static final int title_use_remove_bond = 2131099760;
        public static final int title_write_cts = 2131099761;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230731;
    }
    public static final class styleable {
        public static final int CustomEditTextPreference_minLength = 0;
        public static final int[] CustomEditTextPreference = {0x7f010000};
    }
    public static final class xml {
        public static final int settings = 2131034113;
    }
}
